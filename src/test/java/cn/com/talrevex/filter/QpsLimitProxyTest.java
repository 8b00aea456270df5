/*
 * Exercises QpsLimitProxy end to end: one in-process ZooKeeper is shared by every test, and each
 * test starts with an empty /QpsLimit tree. Rules are JSON arrays written to /QpsLimit/<appId>,
 * and writing "reload" to /QpsLimit asks running proxies to read them again. Each test builds
 * proxies through start so that shutDown destroys them. limited and passed drive doLimit with mock
 * requests and check the busy page on every call.
 */
package cn.com.talrevex.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests each feature of QpsLimitProxy against a real ZooKeeper server, with rules written as the README says.
 */
class QpsLimitProxyTest {
    /**
     * Rule finish times are offsets from now, and one hour keeps a rule open for the whole test.
     */
    private static final long HOUR = 3600 * 1000;

    private static TestingServer server;

    private ZkClient zkClient;

    /**
     * Every proxy built by start, so shutDown can destroy it even when a test fails.
     */
    private final List<QpsLimitProxy> proxies = new ArrayList<QpsLimitProxy>();

    @BeforeAll
    static void startZooKeeper() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        server.close();
    }

    @BeforeEach
    void emptyRules() {
        zkClient = new ZkClient(server.getConnectString());
        // The server lives across tests, so rules left by an earlier test are removed before each
        // one.
        zkClient.deleteRecursive("/QpsLimit");
        zkClient.createPersistent("/QpsLimit");
    }

    @AfterEach
    void shutDown() {
        for (QpsLimitProxy proxy : proxies) {
            proxy.destroy();
        }
        zkClient.close();
    }

    @Test
    void loadsUnfinishedRulesAtStartAndChecksTheWindow() throws Exception {
        // "/finished" has a finishTime an hour in the past, so the test expects only "/open"
        // (qpsLimit 0, every request limited) to be limited.
        writeRules(1, rule("/open", 0, HOUR), rule("/finished", 0, -HOUR));

        QpsLimitProxy proxy = start(1);

        assertTrue(limited(proxy, null, 1L, "/open"));
        assertFalse(limited(proxy, null, 1L, "/finished"));
        // The test expects window sizes 0 and 11 to be rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new QpsLimitProxy(server.getConnectString(), 0));
        assertThrows(IllegalArgumentException.class, () -> new QpsLimitProxy(server.getConnectString(), 11));
    }

    @Test
    void reloadsWhenQpsLimitDataIsWritten() throws Exception {
        QpsLimitProxy proxy = start(1);

        writeRules(2, rule("/a", 0, HOUR));
        // Rules are picked up asynchronously after the reload signal, so the check polls through
        // await instead of asserting at once.
        reload();
        await(() -> limited(proxy, null, 2L, "/a"));

        // A URI left out of new data stays.
        writeRules(2, rule("/b", 0, HOUR));
        reload();
        await(() -> limited(proxy, null, 2L, "/b"));
        assertTrue(limited(proxy, null, 2L, "/a"));

        // Writes "[]" for app 2, which the test expects to clear both "/a" and "/b".
        writeRules(2);
        reload();
        await(() -> !limited(proxy, null, 2L, "/a"));
        assertFalse(limited(proxy, null, 2L, "/b"));
    }

    @Test
    void limitsAConsumerPerWindow() throws Exception {
        writeRules(3, rule("/c", 16, HOUR));
        QpsLimitProxy proxy = start(1);

        // With a 1-second window, consumer 30 gets 15 of 16 requests through.
        assertEquals(15, passed(proxy, 16, 30L, 3L, "/c"));
        // The 16th request, rejected for its consumer, is not counted against the app.
        assertFalse(limited(proxy, 31L, 3L, "/c"));

        // Longer than the 1-second window, so consumer 30's count starts again; a null appId
        // leaves only the consumer check.
        Thread.sleep(1100);
        assertFalse(limited(proxy, 30L, null, "/c"));
    }

    @Test
    void limitsAnAppPerFullUriUnderItsPrefix() throws Exception {
        writeRules(4, rule("/closed", 0, 2000), rule("/order", 2, HOUR));
        QpsLimitProxy proxy = start(1);

        assertTrue(limited(proxy, null, 4L, "/closed"));
        // The "/order" limit of 2 is counted for each full URI, so "/order/a" and "/order/b" each
        // pass 2 of 3, while "/other" matches no rule and passes all 3.
        assertEquals(2, passed(proxy, 3, null, 4L, "/order/a"));
        assertEquals(2, passed(proxy, 3, null, 4L, "/order/b"));
        assertEquals(3, passed(proxy, 3, null, 4L, "/other"));

        // The rule is dropped once its finishTime has passed.
        Thread.sleep(2100);
        assertFalse(limited(proxy, null, 4L, "/closed"));
    }

    @Test
    void appliesAppIdZeroRulesToEveryApp() throws Exception {
        writeRules(0, rule("/all", 0, HOUR));
        writeRules(5, rule("/all", 3, HOUR));
        QpsLimitProxy proxy = start(1);

        // App 6 has no rule of its own, yet the appId 0 rule (qpsLimit 0) limits it.
        assertTrue(limited(proxy, null, 6L, "/all/x"));
        // Passing the app's own rule does not skip the rule for every app.
        assertTrue(limited(proxy, null, 5L, "/all/x"));
    }

    @Test
    void scalesLimitsWithTheWindow() throws Exception {
        writeRules(7, rule("/w", 2, HOUR));
        QpsLimitProxy proxy = start(2);

        assertEquals(4, passed(proxy, 5, null, 7L, "/w"));
        // A 2-second window doubles the limits: the app limit of 2 gives 4 of 5, and the consumer
        // limit gives 30 of 31, against 15 of 16 with a 1-second window.
        assertEquals(30, passed(proxy, 31, 70L, null, "/w"));
    }

    @Test
    void stopsReadingRulesAfterDestroy() throws Exception {
        QpsLimitProxy destroyed = start(1);
        QpsLimitProxy running = start(1);
        destroyed.destroy();

        writeRules(8, rule("/d", 0, HOUR));
        reload();
        await(() -> limited(running, null, 8L, "/d"));
        assertFalse(limited(destroyed, null, 8L, "/d"));
    }

    private QpsLimitProxy start(int qpsDataCacheSeconds) {
        QpsLimitProxy proxy = new QpsLimitProxy(server.getConnectString(), qpsDataCacheSeconds);
        proxies.add(proxy);
        return proxy;
    }

    /**
     * finishTime is absolute epoch millis, so a negative offset yields a rule that has already
     * ended.
     */
    private static String rule(String limitUri, int qpsLimit, long millisFromNow) {
        return String.format("{\"finishTime\":%d,\"qpsLimit\":%d,\"limitUri\":\"%s\"}",
                System.currentTimeMillis() + millisFromNow, qpsLimit, limitUri);
    }

    private void writeRules(long appId, String... rules) {
        String path = "/QpsLimit/" + appId;
        // With createParents true, ZkClient creates "/QpsLimit" if needed and tolerates an
        // existing node, so the same appId can be written twice.
        zkClient.createPersistent(path, true);
        zkClient.writeData(path, "[" + String.join(",", rules) + "]");
    }

    private void reload() {
        zkClient.writeData("/QpsLimit", "reload");
    }

    /**
     * Calls doLimit and checks that the busy page is written exactly when the request is limited.
     */
    private static boolean limited(QpsLimitProxy proxy, Long consumerId, Long appId, String uri) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        boolean limited = proxy.doLimit(new MockHttpServletRequest("GET", uri), response, consumerId, appId);
        // The content type is checked too, since it is expected to be set only on a limited
        // response.
        assertEquals(limited ? "text/html;charset=UTF-8" : null, response.getContentType());
        assertEquals(limited, response.getContentAsString().contains("<title>系统繁忙，请稍后再试</title>"));
        return limited;
    }

    private static int passed(QpsLimitProxy proxy, int requests, Long consumerId, Long appId, String uri) throws Exception {
        int passed = 0;
        for (int i = 0; i < requests; i++) {
            if (!limited(proxy, consumerId, appId, uri)) {
                passed++;
            }
        }
        return passed;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails the test if the condition is still false after 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "not seen within 5 seconds");
            Thread.sleep(20);
        }
    }
}
