/*
 * Starts an in-process ZooKeeper, seeds it with rules from the command-line pairs, then serves
 * every path through Jetty behind a filter that asks QpsLimitProxy whether to let each GET
 * through. Requests that pass reach a servlet that answers "ok"; limited requests get only what
 * doLimit wrote. Stopping the filter also destroys the proxy.
 */
package cn.com.talrevex.filter.example;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.I0Itec.zkclient.ZkClient;
import org.apache.curator.test.TestingServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import cn.com.talrevex.filter.QpsLimitProxy;

/**
 * Runs QpsLimitProxy as a servlet filter calls it, in Jetty, with a real ZooKeeper started in-process.
 * Arguments are pairs of appId and rules JSON, each written to /QpsLimit/&lt;appId&gt;.
 */
public class QpsLimitExample {

    public static void main(String[] args) throws Exception {
        TestingServer zooKeeper = new TestingServer();
        ZkClient zkClient = new ZkClient(zooKeeper.getConnectString());
        zkClient.createPersistent("/QpsLimit");
        // Walks the arguments two at a time; a trailing odd argument has no rules and is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            String path = "/QpsLimit/" + args[i];
            zkClient.createPersistent(path);
            zkClient.writeData(path, args[i + 1]);
        }
        // The seeding client is closed before the proxy starts, since the rules already sit in
        // ZooKeeper.
        zkClient.close();

        QpsLimitProxy qpsLimitProxy = new QpsLimitProxy(zooKeeper.getConnectString());

        // The port comes from the "port" system property, defaulting to 8080.
        int port = Integer.getInteger("port", 8080);
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        // Dispatched only for REQUEST, so forwards and includes skip the limit check.
        context.addFilter(new FilterHolder(new QpsLimitFilter(qpsLimitProxy)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().write("ok");
            }
        }), "/*");
        server.setHandler(context);
        // Jetty stops when the JVM shuts down, and join keeps main blocked while it serves.
        server.setStopAtShutdown(true);
        server.start();
        System.out.println("Serving http://localhost:" + port + "/");
        server.join();
    }

    /**
     * Reads consumerId and appId from the query and hands the request on only when it is not limited.
     */
    static class QpsLimitFilter implements Filter {
        private final QpsLimitProxy qpsLimitProxy;

        QpsLimitFilter(QpsLimitProxy qpsLimitProxy) {
            this.qpsLimitProxy = qpsLimitProxy;
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            Long consumerId = toLong(request.getParameter("consumerId"));
            Long appId = toLong(request.getParameter("appId"));
            // When doLimit returns true the chain is skipped, so the servlet never runs and the
            // response holds only what doLimit wrote.
            if (!qpsLimitProxy.doLimit((HttpServletRequest) request, (HttpServletResponse) response, consumerId, appId)) {
                chain.doFilter(request, response);
            }
        }

        @Override
        public void destroy() {
            // The proxy's lifetime is tied to the filter, so stopping the context destroys it.
            qpsLimitProxy.destroy();
        }

        private static Long toLong(String value) {
            // A missing parameter becomes null, while a non-numeric one makes Long.valueOf throw
            // NumberFormatException out of doFilter.
            return value == null ? null : Long.valueOf(value);
        }
    }
}
