package com.zenlevel.comicviewerforubooquity.download;

import android.os.AsyncTask;
import android.util.Xml;

import com.zenlevel.comicviewerforubooquity.custom.ConnectionFactory;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.model.StringPair;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an OPDS feed and reads its own links to the previous and next pages of the listing:
 * first is the previous link, second the next link, each null when the feed has none, as the
 * feed gives them (relative to the server address). The result is null when the feed cannot be
 * loaded.
 */
public class ItemDetailsTask extends AsyncTask<URL, Void, StringPair> {

    private ServerCredentials server;

    public ItemDetailsTask(ServerCredentials server) {
        this.server = server;
    }

    @Override
    protected StringPair doInBackground(URL... urls) {
        if (urls.length == 0 || urls[0] == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = new ConnectionFactory(server).openConnection(urls[0]);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), null);

            StringPair pair = new StringPair();
            boolean inEntry = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    inEntry = true;
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    inEntry = false;
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("link") && !inEntry) {
                    // Only the feed's own links, not those of its entries
                    String rel = parser.getAttributeValue(null, "rel");
                    if ("previous".equals(rel)) {
                        pair.setFirst(parser.getAttributeValue(null, "href"));
                    } else if ("next".equals(rel)) {
                        pair.setSecond(parser.getAttributeValue(null, "href"));
                    }
                }
                event = parser.next();
            }
            return pair;
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
