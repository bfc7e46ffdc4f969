package com.zenlevel.comicviewerforubooquity.download;

import android.os.AsyncTask;
import android.util.Xml;

import com.zenlevel.comicviewerforubooquity.custom.ConnectionFactory;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an OPDS feed with the server's credentials and turns each of its entries into a
 * ComicItem. Links are kept as the feed gives them, relative to the server address, since the
 * callers join server address and link. The result is null when the feed cannot be loaded.
 */
public class AsyncComicLoader extends AsyncTask<URL, Void, List<ComicItem>> {

    static final String REL_ACQUISITION = "http://opds-spec.org/acquisition";
    static final String REL_THUMBNAIL = "http://opds-spec.org/image/thumbnail";
    static final String REL_PSE = "http://vaemendis.net/opds-pse/stream";
    static final String NAMESPACE_PSE = "http://vaemendis.net/opds-pse/ns";

    private ServerCredentials server;

    public AsyncComicLoader(ServerCredentials server) {
        this.server = server;
    }

    /**
     * The fields of one entry while it is read.
     */
    private static class Entry {
        String id, title, author, content, linkAcquisition, linkSubsection, linkThumbnail, linkPse;
        int totalPages;
    }

    @Override
    protected List<ComicItem> doInBackground(URL... urls) {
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
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(connection.getInputStream(), null);
            return parseFeed(parser, getXmlPath(urls[0]));
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The listing's own link relative to the server address, e.g. "?latest=true" or
     * "folders/Series/?displayFiles=true", so that it joins the address like every other link.
     */
    private String getXmlPath(URL url) {
        String address = server.getIpAddress();
        String link = url.toString();
        if (address != null && link.startsWith(address)) {
            return link.substring(address.length());
        }
        return link;
    }

    private List<ComicItem> parseFeed(XmlPullParser parser, String xmlPath) throws IOException, XmlPullParserException {
        List<Entry> entries = new ArrayList<>();
        Entry entry = null;
        // The feed's previous and next pages; every item of the listing carries them.
        String linkPrevious = null;
        String linkNext = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("entry")) {
                    entry = new Entry();
                } else if (name.equals("link")) {
                    String rel = parser.getAttributeValue(null, "rel");
                    String href = parser.getAttributeValue(null, "href");
                    String type = parser.getAttributeValue(null, "type");
                    if (entry == null) {
                        if ("previous".equals(rel)) {
                            linkPrevious = href;
                        } else if ("next".equals(rel)) {
                            linkNext = href;
                        }
                    } else if (REL_ACQUISITION.equals(rel)) {
                        entry.linkAcquisition = href;
                    } else if (REL_THUMBNAIL.equals(rel)) {
                        entry.linkThumbnail = href;
                    } else if (REL_PSE.equals(rel)) {
                        entry.linkPse = href;
                        String count = parser.getAttributeValue(NAMESPACE_PSE, "count");
                        try {
                            entry.totalPages = count == null ? 0 : Integer.parseInt(count);
                        } catch (NumberFormatException e) {
                            entry.totalPages = 0;
                        }
                    } else if ("subsection".equals(rel)
                            || (rel == null && type != null && type.startsWith("application/atom+xml"))) {
                        entry.linkSubsection = href;
                    }
                } else if (entry != null) {
                    if (name.equals("id")) {
                        entry.id = parser.nextText();
                    } else if (name.equals("title")) {
                        entry.title = parser.nextText();
                    } else if (name.equals("name")) {
                        // the name element of the entry's author
                        entry.author = parser.nextText();
                    } else if (name.equals("content")) {
                        entry.content = parser.nextText();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                entries.add(entry);
                entry = null;
            }
            event = parser.next();
        }

        List<ComicItem> items = new ArrayList<>();
        for (Entry e : entries) {
            // The entry's id text gives a stable number for the same entry on every load
            int id = e.id == null ? 0 : e.id.hashCode();
            items.add(new ComicItem(id, e.title, e.author, e.content, e.linkAcquisition,
                    e.linkSubsection, e.linkThumbnail, xmlPath, linkPrevious, linkNext, e.linkPse,
                    0, e.totalPages, server.getIpAddress()));
        }
        return items;
    }
}
