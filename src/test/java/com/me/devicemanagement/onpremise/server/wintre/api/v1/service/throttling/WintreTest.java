/*
 * Drives the nginx throttling lifecycle end to end against the test home. Each case builds a
 * Wintre from a copy of the shipped main XML with one textual edit, starts or reloads nginx, and
 * then checks three things: the rewritten nginx.conf, the Wintre state, and the status codes of
 * real HTTP requests to the local listener. Before each test the database is reset. After each
 * test nginx is stopped and the shipped conf is written back, so a failing case cannot leak its
 * edits into the next one.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre.STATE.*;
import static org.junit.jupiter.api.Assertions.*;

class WintreTest {
    /**
     * One temporary folder shared by the whole class; each call to wintre overwrites main.xml
     * inside it.
     */
    @TempDir
    static Path dir;
    static Path conf;
    static String original, xml;
    static int port;

    @BeforeAll
    static void home() throws Exception {
        // The untouched conf text is kept so that tests can assert it was restored and so that
        // stop can put it back.
        conf = TestHome.file("nginx/conf/nginx.conf");
        original = Files.readString(conf);
        xml = Files.readString(TestHome.file("conf/DeviceManagementOnpremise/Wintre/wintre_main_configuration.xml"));
        // The port comes from the conf's loopback listen directive; find fails the run if that
        // directive is absent.
        port = Integer.parseInt(find("listen\\s+127\\.0\\.0\\.1:(\\d+);", original));
    }

    @BeforeEach
    void db() {
        TestHome.freshDatabase();
    }

    @AfterEach
    void stop() throws Exception {
        // Stopping and confirming nginx is down before restoring the conf keeps the next test from
        // starting against a running server that still has the old limits.
        actions().stopNginx();
        assertTrue(actions().isNginxNotRunning());
        Files.writeString(conf, original);
    }

    /**
     * Returns capture group 1 of the first match, and fails the test with the regex as its message
     * when nothing matches.
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    static AppServerWebserverActions actions() {
        return new AppServerWebserverActions(WintreInstances.AppServerInstance.getEventLogger());
    }

    /**
     * String.replace with an empty target and empty replacement returns the text unchanged, so
     * wintre("", "") uses the shipped XML as it is.
     */
    static Wintre wintre(String from, String to) throws Exception {
        Path file = dir.resolve("main.xml");
        Files.writeString(file, xml.replace(from, to));
        return new Wintre(WintreInstances.AppServerInstance.getLogger(), new FileX(file.toFile()), actions());
    }

    /**
     * Six requests are sent one after another, each on its own connection that is closed after
     * reading the code, so that a rate or connection limit has room to answer 503.
     */
    static List<Integer> get(String query) throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/store/index.html?" + query).openConnection();
            codes.add(c.getResponseCode());
            c.disconnect();
        }
        return codes;
    }

    /**
     * Throttling is proven by behaviour: the first request must pass with 200 and at least one of
     * the six must be refused with 503.
     */
    static void assertThrottled(WebserverStartedStatus status, Wintre w) throws Exception {
        assertTrue(status.isWebserverStarted && status.isThrottlingApplied, status::toString);
        assertEquals(INITIALIZED, w.getState());
        List<Integer> codes = get("resourceID=7");
        assertEquals(200, codes.get(0), codes::toString);
        assertTrue(codes.contains(503), codes::toString);
    }

    /**
     * The failure path must leave nginx running on the untouched conf, with all six requests
     * answered 200.
     */
    static void assertStartedUnthrottled(WebserverStartedStatus status, Wintre w) throws Exception {
        assertTrue(status.isWebserverStarted && !status.isThrottlingApplied, status::toString);
        assertEquals(FAILED_INITIALIZING, w.getState());
        assertEquals(original, Files.readString(conf));
        assertEquals(List.of(200, 200, 200, 200, 200, 200), get("resourceID=7"));
    }

    static long pid() throws Exception {
        return Long.parseLong(Files.readString(TestHome.file("nginx/logs/nginx.pid")).trim());
    }

    @Test
    void startWritesTheShippedXmlLimitsAndThrottles() throws Exception {
        BwConfiguration saved = BwConfiguration.disabled();
        saved.isBandwidthControlEnabled = true;
        saved.allocationType = AllocationType.ALL_DAYS;
        saved.allocatedBandwidthForAllDays = 100;
        WintreData.Configuration.add(saved);
        Wintre w = wintre("", "");
        WebserverStartedStatus status = w.initializeAndStart();
        String c = Files.readString(conf);
        assertTrue(actions().isNginxConfValid());
        // Cuts out the text from the store location to the swd location; this assumes store comes
        // before swd in the generated conf, otherwise substring throws.
        String store = c.substring(c.indexOf("location /store/"), c.indexOf("location /swd/"));
        String agentReq = find("limit_req_zone \\$wintre_agent zone=(\\w+):10m rate=20r/s;", c);
        String allReq = find("limit_req_zone \\$wintre_all zone=(\\w+):10m rate=200r/s;", c);
        String all = find("limit_conn_zone \\$wintre_all zone=(\\w+):10m;", c);
        // 80 % of 100 Mbps, 40 % of it for store, per connection of its 22
        assertEquals("181818", find("\\$wintre_bw_store \\{\\s+default\\s+(\\d+);", c));
        // Zone names are read from the conf instead of being hard coded, and the store block must
        // refer to exactly those zones.
        for (String d : new String[]{"limit_req zone=" + agentReq + ";", "limit_req zone=" + allReq + ";", "limit_conn " + all + " 500;", "limit_rate $wintre_bw_store;"}) {
            assertTrue(store.contains(d), d);
        }
        assertThrottled(status, w);
        // The same resource with nothrottle=true must not be limited at all.
        assertEquals(List.of(200, 200, 200, 200, 200, 200), get("resourceID=7&nothrottle=true"));
    }

    @Test
    void reloadKeepsNginxAndShutdownsRestoreTheConf() throws Exception {
        // With request rate limiting off, throttling still counts as applied, but the conf must
        // carry no limit_req directives.
        Wintre w = wintre("requestRateLimiting=\"ON\"", "requestRateLimiting=\"OFF\"");
        assertTrue(w.initializeAndStart().isThrottlingApplied);
        assertFalse(Files.readString(conf).contains("limit_req"));
        long pid = pid();
        assertTrue(w.partialShutdown());
        assertEquals(original, Files.readString(conf));
        w = wintre("", "");
        assertThrottled(w.initializeAndRestart(), w);
        // An unchanged pid shows that initializeAndRestart reloaded the running nginx instead of
        // starting a new process.
        assertEquals(pid, pid());
        assertTrue(w.fullShutdown());
        assertEquals(original, Files.readString(conf));
        // After fullShutdown the conf is back to the original and requests are served unthrottled
        // again.
        assertEquals(List.of(200, 200, 200, 200, 200, 200), get("resourceID=7"));
    }

    @Test
    void invalidMainXmlFailsInitializing() throws Exception {
        String major = xml.substring(xml.indexOf("<major-group"), xml.indexOf("</major-group>"));
        // The edits are a duplicated major-group, a request entry that gains a bandwidth
        // attribute, and an unknown reference in place of dsBandwidth; each one must be rejected
        // before the conf is touched.
        String[][] invalid = {{major, major + "</major-group>" + major},
                {"requestRate=\"200\"", "requestRate=\"200\" bandwidth=\"50\""},
                {"=dsBandwidth", "=unknown"}};
        for (String[] edit : invalid) {
            Wintre w = wintre(edit[0], edit[1]);
            assertFalse(w.initializeAndStart().isThrottlingApplied, edit[1]);
            assertEquals(FAILED_INITIALIZING, w.getState());
            assertEquals(original, Files.readString(conf));
        }
        // An extra request named nomarker passes XML validation but still ends with nginx running
        // unthrottled on the original conf.
        Wintre w = wintre("<request name=\"swd\"/>", "<request name=\"swd\"/><request name=\"nomarker\"/>");
        assertStartedUnthrottled(w.initializeAndStart(), w);
    }

    @Test
    void invalidGeneratedConfIsRestoredBeforeStarting() throws Exception {
        // Putting a location placeholder where the http one belongs produces a conf that must be
        // rolled back before nginx starts, which leaves it unthrottled.
        Wintre w = wintre("http=\"#WINTRE_HTTP\"", "http=\"#WINTRE_LOCATION:store\"");
        assertStartedUnthrottled(w.initializeAndStart(), w);
    }

    @Test
    void aStartThatThrowsRequestsAServerRestartOnlyWhenAsked() throws Exception {
        List<String> restarts = new ArrayList<>();
        // Every record published on the SyMUtil logger is counted as a restart request.
        Handler handler = new Handler() {
            public void publish(LogRecord r) { restarts.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(SyMUtil.class.getName()).addHandler(handler);
        // Pointing the binary property at a file that does not exist makes each start fail.
        System.setProperty("wintre.nginx.binary", dir.resolve("missing-nginx").toString());
        try {
            Wintre w = wintre("", "");
            assertFalse(w.startWebserver(false).isSuccess);
            assertEquals(List.of(), restarts);
            assertFalse(w.startWebserver(true).isSuccess);
            assertEquals(1, restarts.size());
        } finally {
            // Clearing the property and removing the handler in finally keeps later tests
            // unaffected even when an assertion fails.
            System.clearProperty("wintre.nginx.binary");
            Logger.getLogger(SyMUtil.class.getName()).removeHandler(handler);
        }
    }
}
