package com.b.a.a.a;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the RSS reader library that RssActivity calls under these names (the library is
 * not served by any registry here). It fetches each feed over HTTP off the main thread, parses
 * RSS 2.0 (channel and items with title, link and description) and calls back on the main
 * thread: a(List) with one b_2 per feed, or a(String) with the failure's message.
 */
public class d {

    /** The reader's callback. */
    public interface a_2 {
        void a(String message);

        void a(List<b_2> feeds);
    }

    private final a_2 callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;

    public d(a_2 callback) {
        this.callback = callback;
    }

    /** Reads the feeds at these addresses in the background. */
    public void a(final String[] urls) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<b_2> feeds = new ArrayList<>();
                    for (String url : urls) {
                        feeds.add(read(url));
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(feeds);
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    /** Stops the reader: no callback is made after this. */
    public void a() {
        stopped = true;
    }

    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) runnable.run();
            }
        });
    }

    private static b_2 read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element channel = (Element) document.getElementsByTagName("channel").item(0);
            if (channel == null) throw new Exception("Not an RSS feed: " + url);
            List<com.b.a.a.a.a_2.a_3> items = new ArrayList<>();
            NodeList nodes = channel.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                items.add(new com.b.a.a.a.a_2.a_3(text(item, "title"), text(item, "link"), text(item, "description")));
            }
            return new b_2(new com.b.a.a.a.a_2(items));
        } finally {
            connection.disconnect();
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
