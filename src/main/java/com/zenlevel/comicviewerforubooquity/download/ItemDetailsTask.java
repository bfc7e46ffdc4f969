package com.zenlevel.comicviewerforubooquity.download;

import android.os.AsyncTask;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.model.StringPair;

import java.net.URL;
import java.util.List;

/**
 * Fetches an OPDS feed and gives its own links to the previous and next pages of the listing:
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
        // AsyncComicLoader copies the feed's links onto every item it reads.
        List<ComicItem> items = new AsyncComicLoader(server).doInBackground(urls);
        if (items == null) {
            return null;
        }
        StringPair pair = new StringPair();
        if (!items.isEmpty()) {
            pair.setFirst(items.get(0).getLinkPrevious());
            pair.setSecond(items.get(0).getLinkNext());
        }
        return pair;
    }
}
