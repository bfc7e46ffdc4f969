/*
 * Serves the news feed through a loopback HttpServer that the JVM's `http.proxyHost` and
 * `http.proxyPort` properties make the HTTP proxy, and captures System.out to see what RssActivity
 * prints. A request whose URI contains feed.php is answered with FEED and the status held in
 * `status`; any other request gets 404 with the same body. `runActivity` starts the activity,
 * waits until `served` counts a response, runs the main looper and returns the captured text. The
 * setup order matters: the proxy and properties must be in place before the activity is built, and
 * teardown restores System.out and clears both properties.
 */
package com.zenlevel.comicviewerforubooquity.activity.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The news feed is reached through a local proxy, set with the JVM's standard proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class RssActivityTest {

    /**
     * Two items, each with title, link and description; the tests expect them printed as title,
     * description, link.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>Release 2.1</title><link>http://example.org/a</link><description>New reader</description></item>"
            + "<item><title>Release 2.0</title><link>http://example.org/b</link><description>Faster feeds</description></item>"
            + "</channel></rss>";

    private HttpServer proxy;
    /**
     * Status for feed requests; a test changes it before running the activity to make the feed
     * fail.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    /**
     * Counts completed responses; `runActivity` polls it, and the failure test checks it equals 1.
     */
    private final AtomicInteger served = new AtomicInteger();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void startProxy() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // A request made through a proxy carries the absolute URL, so the whole URI is
            // searched.
            boolean feedAsked = exchange.getRequestURI().toString().contains("feed.php");
            // The body is sent with its length whatever the status, so a 404 or 500 still carries
            // the feed text.
            exchange.sendResponseHeaders(feedAsked ? status.get() : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Counted only after the body stream is closed, so a non-zero count means a whole
            // response was written.
            served.incrementAndGet();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        originalOut = System.out;
        // Autoflush is on so each println reaches `printed` at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void stopProxy() {
        System.setOut(originalOut);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
    }

    /** Runs the activity until the feed was served and its answer handled. */
    private String runActivity() throws Exception {
        ActivityController<RssActivity> controller = Robolectric.buildActivity(RssActivity.class).setup();
        // Waits up to ten seconds for a response; if none comes, the loop simply ends and whatever
        // was printed is returned.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && served.get() == 0) {
            Thread.sleep(20);
        }
        // Gives the app time to handle the answer after the counter rises, before the main
        // looper's queued work is run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        return printed.toString();
    }

    @Test
    public void printsEachItemsThreeFields() throws Exception {
        String out = runActivity();
        // The output is the assertion message, so a failure shows what was actually printed.
        assertTrue(out, out.contains("Release 2.1\nNew reader\nhttp://example.org/a\n"
                + "Release 2.0\nFaster feeds\nhttp://example.org/b\n"));
    }

    @Test
    public void failedFeedPrintsNothing() throws Exception {
        status.set(500);
        String out = runActivity();
        assertEquals(1, served.get());
        // The 500 answer still carried the feed body, yet none of its text may be printed.
        assertFalse(out, out.contains("Release") || out.contains("example.org"));
    }
}
