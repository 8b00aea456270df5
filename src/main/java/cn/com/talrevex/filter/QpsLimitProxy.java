/*
 * Throttles HTTP requests by counting them per consumer and per app and URI prefix, and answers
 * with a busy HTML page when a count goes over its limit. The constructor reads per-app rules from
 * the children of a ZooKeeper node, re-reads them when that node's data changes, and builds two
 * expiring counter caches. doLimit checks the consumer counter first, then the app's own rule,
 * then the rule stored under app id 0, and stops at the first that rejects. Each counter lives for
 * qpsDataCacheSeconds, so every per-second limit is multiplied by that window. destroy drops the
 * ZooKeeper subscription and connection.
 */
package cn.com.talrevex.filter;

import com.alibaba.fastjson.JSONArray;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供Qps(query Per second 每秒查询量)限制功能
 */
public class QpsLimitProxy {
    private static Logger log = LoggerFactory.getLogger(QpsLimitProxy.class);

    /**
     * 普通用户Qps阀值
     */
    private static final int USER_QPS_LIMIT = 15;

    private ZkClient zkClient;

    /**
     * 普通用户（consumerId）每秒请求次数
     */
    private LoadingCache<Long, AtomicInteger> consumerId2QpsCache;

    /**
     * 缓存多久的qps数据
     */
    private int qpsDataCacheSeconds;

    /**
     * appId -> 各种控制qps访问策略(路径:qpslimit值)
     */
    private ConcurrentMap<Long, ConcurrentMap<String, AppUriQpsLimit>> appId2uri2qpsLimitMap = new ConcurrentHashMap<Long, ConcurrentMap<String, AppUriQpsLimit>>();
    /**
     * 每个商家每秒请求次数
     */
    private LoadingCache<String, AtomicInteger> appIdUri2QpsCache;

    /**
     * Uses a one-second counting window, so limits apply per second exactly as configured.
     */
    public QpsLimitProxy(String zkServers) {
        this(zkServers, 1);
    }

    public QpsLimitProxy(String zkServers, int qpsDataCacheSeconds) {
        // The window must lie in 1..10 seconds because it multiplies every limit; for example, 3
        // seconds gives a consumer 45 requests per window.
        if (qpsDataCacheSeconds < 1 || qpsDataCacheSeconds > 10) {
            throw new IllegalArgumentException("qpsDataCacheSeconds must between 1 and 10");
        }
        this.qpsDataCacheSeconds = qpsDataCacheSeconds;

        zkClient = new ZkClient(zkServers);

        final String QPS_LIMIT_ZKNODE_PATH = "/QpsLimit";

        // Loads the rules once now; the listener below only handles later changes to the node.
        readQpsLimitData(QPS_LIMIT_ZKNODE_PATH);

        zkClient.subscribeDataChanges(QPS_LIMIT_ZKNODE_PATH, new IZkDataListener() {
            //动态监听流控配置
            @Override
            public void handleDataChange(String parentPath, Object parentData) throws Exception {
                // parentPath is the subscribed node's path, so all children are re-read and each
                // child's rules are merged over what is already held.
                readQpsLimitData(parentPath);
            }

            // Deleting the node leaves the rules already loaded in place.
            @Override
            public void handleDataDeleted(String dataPath) throws Exception {

            }
        });

        // expireAfterWrite counts from when the loader creates the counter, and getAndIncrement
        // changes it without a cache write. Each counter is therefore dropped a fixed
        // qpsDataCacheSeconds after the consumer's first request in the window, and the next
        // request starts again at 0.
        consumerId2QpsCache = CacheBuilder.newBuilder().expireAfterWrite(qpsDataCacheSeconds, TimeUnit.SECONDS).
                concurrencyLevel(4).initialCapacity(10000).maximumSize(1000000).build(new CacheLoader<Long, AtomicInteger>() {
            @Override
            public AtomicInteger load(Long key) throws Exception {
                return new AtomicInteger(0);
            }
        });


        // Keyed as appId, "-" and the full request URI, for example "42-/consumer/list". The key
        // is not the rule prefix, so each distinct path under one prefix gets its own counter.
        appIdUri2QpsCache = CacheBuilder.newBuilder().expireAfterWrite(qpsDataCacheSeconds, TimeUnit.SECONDS).
                concurrencyLevel(4).initialCapacity(10000).maximumSize(1000000).build(new CacheLoader<String, AtomicInteger>() {
            @Override
            public AtomicInteger load(String key) throws Exception {
                return new AtomicInteger(0);
            }
        });
    }

    /**
     * 从zookeeper读取qps控制的数据
     * 子节点名为appId, 节点数据为json数组, 格式:[{"finishTime":1433559600000,"qpsLimit":100,"limitUri":"/consumer"}]
     */
    private void readQpsLimitData(String parentPath) {
        // Each child name is taken as a decimal app id; Long.valueOf throws on any other name,
        // which ends this read.
        List<String> list = zkClient.getChildren(parentPath);

        for (String path : list) {
            if (path == null) {
                continue;
            }

            // The true flag makes a child removed since getChildren read as null, and that drops
            // the app's rules.
            String data = zkClient.readData(parentPath + "/" + path, true);
            Long appId = Long.valueOf(path);
            if (data == null) {
                appId2uri2qpsLimitMap.remove(appId);
                continue;
            }

            // Parsed through the no-arg constructor and setters of AppUriQpsLimit; a null or empty
            // result also clears the app.
            List<AppUriQpsLimit> limitList = JSONArray.parseArray(data, AppUriQpsLimit.class);
            if (limitList == null || limitList.isEmpty()) {
                appId2uri2qpsLimitMap.remove(appId);
                continue;
            }

            // The existing map is reused, so rules from earlier reads that are absent from the new
            // data stay until they expire, while a URI that appears again replaces its older rule.
            ConcurrentMap<String, AppUriQpsLimit> uri2qpsLimitMap = appId2uri2qpsLimitMap.get(appId);
            if (uri2qpsLimitMap == null) {
                uri2qpsLimitMap = new ConcurrentHashMap<String, AppUriQpsLimit>();
            }

            Date now = new Date();
            for (AppUriQpsLimit limit : limitList) {
                // Rules whose finishTime is not after now are skipped, so a rule that has already
                // finished never enters the map.
                if (limit.getFinishTime().after(now)) {
                    uri2qpsLimitMap.put(limit.getLimitUri(), limit);
                }
            }

            // A fresh map whose rules were all skipped is still stored, empty; lookups then simply
            // find no match.
            appId2uri2qpsLimitMap.put(appId, uri2qpsLimitMap);
        }
    }

    /**
     * 返回true表示请求已被限流
     */
    public boolean doLimit(HttpServletRequest request, HttpServletResponse response, Long consumerId, Long appId) throws IOException, ServletException {
        // The consumer counter is bumped before any app check, so a request that an app rule
        // rejects later still counts against the consumer.
        if (consumerId != null) {//用户控流
            boolean limited = limitByConsumer(consumerId, response);
            if (limited) {
                return true;
            }
        }

        if (appId != null) {//商家控流
            String requestUri = request.getRequestURI();

            boolean limited = limitByAppAndUri(appId, requestUri, response);
            if (limited) {
                return true;
            }

            // Rules under app id 0 apply to every app and are checked after the app's own rule.
            // When one matches, the request is also counted under key "0-" plus the URI,
            // separately from the app's counter.
            limited = limitByAppAndUri(0L, requestUri, response);//设置appId=0 代表所有商户
            if (limited) {
                return true;
            }
        }

        return false;
    }

    /**
     * 返回true表示请求已被限流
     */
    private boolean limitByAppAndUri(Long appId, String requestUri, HttpServletResponse response) throws IOException {
        AppUriQpsLimit qpsLimit = getAppUriQpsLimit(appId, requestUri);
        if (qpsLimit == null) {
            return false;
        }

        Integer qpsLimitInteger = qpsLimit.getQpsLimit();
        // A limit of zero or less blocks every matching request outright without touching a
        // counter.
        if (qpsLimitInteger <= 0) {
            showBusyPage(response);
            return true;
        }

        try {
            AtomicInteger qpsAtomic = appIdUri2QpsCache.get(appId + "-" + requestUri);
            // Read and counted in one step, so requests arriving together cannot pass the limit.
            int qps = qpsAtomic.getAndIncrement();
            // qps is the count before this request. With a limit of 10 and a 2-second window,
            // requests seeing 0..19 pass and the 21st, seeing 20, is rejected; rejected requests
            // keep raising the count.
            if (qps >= qpsLimitInteger * qpsDataCacheSeconds) {
                showBusyPage(response);
                // Logs the count before this request and the per-second limit, not the window
                // total.
                log.error("app:{} qps:{},超出{}", appId, qps, qpsLimitInteger);
                return true;
            }
        } catch (ExecutionException e) {
            // If the counter cannot be loaded, the request is let through.
            log.error("", e);
        }

        return false;
    }

    /**
     * 返回true表示请求已被限流
     */
    private boolean limitByConsumer(Long consumerId, HttpServletResponse response) throws IOException {
        try {
            AtomicInteger qpsAtomic = consumerId2QpsCache.get(consumerId);
            int qps = qpsAtomic.getAndIncrement();
            // For a 1-second window this is 15: counts 0..14 pass, and the 16th request in the
            // window is rejected.
            int limit = qpsDataCacheSeconds * USER_QPS_LIMIT;
            if (qps >= limit) {
                showBusyPage(response);
                log.error("user:{} qps:{},超出{}", consumerId, qps, USER_QPS_LIMIT);
                return true;
            }
        } catch (ExecutionException e) {
            log.error("", e);
        }

        return false;
    }


    private AppUriQpsLimit getAppUriQpsLimit(Long appId, String requestUri) {
        ConcurrentMap<String, AppUriQpsLimit> uri2qpsLimitMap = appId2uri2qpsLimitMap.get(appId);
        if (uri2qpsLimitMap != null) {
            for (Map.Entry<String, AppUriQpsLimit> entry : uri2qpsLimitMap.entrySet()) {
                // Rule keys are URI prefixes. ConcurrentHashMap iteration order is unspecified, so
                // when two prefixes both match, either one may be returned.
                if (requestUri.startsWith(entry.getKey())) {
                    AppUriQpsLimit qpsLimit = entry.getValue();

                    if (qpsLimit.isExpired()) {
                        // Expired rules are dropped here as they are met. The two-argument removes
                        // only drop this exact rule, and the app only while its map is still empty,
                        // so a rule put by a reload in the meantime stays.
                        uri2qpsLimitMap.remove(entry.getKey(), qpsLimit);
                        if (uri2qpsLimitMap.isEmpty()) {
                            appId2uri2qpsLimitMap.remove(appId, Collections.emptyMap());
                        }
                        // An expired match does not end the search, so a later matching prefix can
                        // still apply.
                        continue;
                    }

                    return qpsLimit;
                }
            }
        }

        return null;
    }

    /**
     * After this call the rule map no longer follows ZooKeeper changes.
     */
    public void destroy() {
        zkClient.unsubscribeAll();
        zkClient.close();
    }

    private void showBusyPage(HttpServletResponse response) throws IOException {
        // Writes the fixed busy page as UTF-8 HTML, then closes the writer, which ends the
        // response body.
        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("utf-8");

        String html = "<!DOCTYPE html>\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\" />\n" +
                "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n" +
                "<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black-translucent\">\n" +
                "<meta content=\"telephone=no\" name=\"format-detection\" />\n" +
                "<title>系统繁忙，请稍后再试</title>\n" +
                "<link rel=\"apple-touch-icon\" href=\"images/app-icon.png\"/>\n" +
                "<link href=\"//static.example/webapp/css/404.css\" rel=\"stylesheet\" type=\"text/css\" />\n" +
                "</head>\n" +
                "<body>\n" +
                "<div class=\"content\">\n" +
                "\t<img name=\"\" src=\"//static.example/assets/images/error.png\" alt=\"\">\n" +
                "\t<h1>系统繁忙，请稍后再试</h1>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>\n" +
                "\n";

        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(html);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * One rule read from ZooKeeper JSON: a URI prefix, a per-second limit and the time it stops
     * applying. fastjson fills it through the no-arg constructor and setters, taking finishTime
     * from epoch milliseconds as in the format above.
     */
    private static class AppUriQpsLimit {
        private Date finishTime;

        private Integer qpsLimit;

        private String limitUri;

        public AppUriQpsLimit() {
        }

        public AppUriQpsLimit(Date finishTime, Integer qpsLimit, String limitUri) {
            this.finishTime = finishTime;
            this.qpsLimit = qpsLimit;
            this.limitUri = limitUri;
        }

        /**
         * A rule whose finishTime equals now is not expired here, yet readQpsLimitData does not
         * load it either, because loading requires after(now).
         */
        public boolean isExpired() {
            return finishTime.before(new Date());
        }

        public Date getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(Date finishTime) {
            this.finishTime = finishTime;
        }

        public Integer getQpsLimit() {
            return qpsLimit;
        }

        public void setQpsLimit(Integer qpsLimit) {
            this.qpsLimit = qpsLimit;
        }

        public String getLimitUri() {
            return limitUri;
        }

        public void setLimitUri(String limitUri) {
            this.limitUri = limitUri;
        }
    }
}
