/*
 * Backs the search screen: it keeps the active server credentials, the query, the latest result
 * list and a snapshot of finished items, and turns a search into network loads. Credentials come
 * from the launching Intent, falling back to the default shared preferences under the current1*
 * keys, and saveCredentials writes them back there. Each search builds a URL from the server
 * address and starts two async tasks on it, one for previous/next page links and one for the comic
 * items, and both report through a LoadListener. restoreCredentials must run before search or
 * searchFor, because both read the address through getCredentials, which returns null until then.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.download.AsyncComicLoader;
import com.zenlevel.comicviewerforubooquity.download.ItemDetailsTask;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.model.StringPair;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class SearchInteractor implements SearchModel {

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences preferences;
    private ItemDatabase dataManager;
    /**
     * Last non-empty result list; it starts empty and each non-empty load replaces it with a new
     * list rather than changing it in place.
     */
    private List<ComicItem> results;
    /**
     * Set only by restoreCredentials; every search reads its address through getCredentials.
     */
    private ServerCredentials server;
    /**
     * Set only by readQuery; search encodes it into the URL, while searchFor takes its own
     * argument instead.
     */
    private String query;
    /**
     * Working list, refilled item by item during a non-empty load before it is copied into
     * results.
     */
    private List<ComicItem> pendingResults;
    private List<ComicItem> finishedItems;

    SearchInteractor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = preferences.edit();
        dataManager = ItemDatabase.getInstance(context);
        results = new ArrayList<>();
        pendingResults = new ArrayList<>();
        // Snapshot of finished items used by isFinished. Only reloadFinished refreshes it, so items
        // finished later are not seen until that is called.
        finishedItems = dataManager.getFinishedItems();
    }

    /**
     * Returns at once; every listener call happens later, in the onPostExecute callbacks of the
     * two tasks.
     */
    private void loadResults(ServerCredentials credentials, URL url, final SearchView2.LoadListener listener) {
        new ItemDetailsTask(server) {
            @Override
            protected void onPostExecute(StringPair details) {
                super.onPostExecute(details);
                String previous = null;
                String next = null;
                if (details != null) {
                    previous = details.getFirst();
                    next = details.getSecond();
                }
                // Runs on every completion of the details task. The links are null when details
                // or its parts are null.
                listener.onPageLinks(previous, next);
            }
        }.execute(url);
        new AsyncComicLoader(credentials) {
            @Override
            protected void onPostExecute(List<ComicItem> comics) {
                super.onPostExecute(comics);
                // A null list reports onLoadError and an empty list reports onEmpty. Only a
                // non-empty list replaces results.
                if (comics != null) {
                    listener.onStarted();
                    // For a non-empty list the listener sees onStarted, onSuccess, onCleared, then
                    // one onProgress per item. onCleared fires before results is replaced, so a
                    // getResults call made inside it still returns the previous list.
                    if (!comics.isEmpty()) {
                        listener.onSuccess();
                        pendingResults.clear();
                        listener.onCleared();
                        for (int i = 0; i < comics.size(); i++) {
                            pendingResults.add(comics.get(i));
                            // progress is the zero-based index: three items report (0,3), (1,3)
                            // and (2,3), never (3,3).
                            listener.onProgress(i, comics.size());
                        }
                        // results is a copy, so the next successful search's clear() leaves a list
                        // already returned by getResults as it was.
                        results = new ArrayList<>(pendingResults);
                    } else {
                        listener.onEmpty();
                    }
                } else {
                    listener.onLoadError();
                }
            }
        }.execute(url);
    }

    /**
     * Builds <address>?search=true&searchstring=<encoded query>. With the query x men, Uri.encode
     * yields x%20men, so the URL ends in searchstring=x%20men. The stored address is used
     * unchanged as the prefix.
     */
    private void searchWithQuery(SearchView2.LoadListener listener) {
        ServerCredentials credentials = getCredentials();
        StringBuilder builder = new StringBuilder();
        builder.append(credentials.getIpAddress());
        builder.append("?search=true&searchstring=");
        builder.append(Uri.encode(query));
        String joined = builder.toString();
        URL url = AppUtils.parseUrl(joined);
        loadResults(credentials, url, listener);
    }

    @Override
    public List<ComicItem> getResults() {
        return results;
    }

    @Override
    public void saveCredentials(Intent data) {
        // Writes the four fields of server under the current1* keys that restoreCredentials falls
        // back to; before restoreCredentials has run, server is null and nothing is written.
        if (server != null) {
            prefsEditor.putString("current1NickName", server.getNickName());
            prefsEditor.putString("current1IpAddress", server.getIpAddress());
            prefsEditor.putString("current1UserName", server.getUserName());
            prefsEditor.putString("current1PassWord", server.getPassWord());
            prefsEditor.apply();
        }
    }

    @Override
    public void restoreCredentials(Intent data, SearchView2.CredentialsCallback callback) {
        String nickName = data.hasExtra("currentNickName") ? data.getStringExtra("currentNickName") : null;
        String ipAddress = data.hasExtra("currentIpAddress") ? data.getStringExtra("currentIpAddress") : null;
        String userName = data.hasExtra("currentUserName") ? data.getStringExtra("currentUserName") : null;
        String passWord = data.hasExtra("currentPassWord") ? data.getStringExtra("currentPassWord") : null;
        server = new ServerCredentials(nickName, ipAddress, userName, passWord);
        // The fallback is all or nothing: when the Intent has no currentIpAddress, all four fields
        // come from preferences, even if the Intent carried a user name or password. The callback
        // below then runs before this method returns.
        if (server.getIpAddress() == null) {
            nickName = preferences.getString("current1NickName", null);
            ipAddress = preferences.getString("current1IpAddress", null);
            userName = preferences.getString("current1UserName", null);
            passWord = preferences.getString("current1PassWord", null);
            server = new ServerCredentials(nickName, ipAddress, userName, passWord);
        }
        callback.onCredentials(server);
    }

    @Override
    public void notifyReady(Intent data, SearchView2.ReadyCallback callback) {
        // Calls back at once on the caller's thread; restoreSearch depends on this to start its
        // search.
        callback.onReady();
    }

    @Override
    public void readQuery(Intent data, SearchScreen.SearchQueryListener listener) {
        // Without a query extra, neither query nor the listener is touched, so an earlier query
        // stays in effect.
        if (data.hasExtra("query")) {
            query = data.getStringExtra("query");
            listener.onQuerySubmitted(query);
        }
    }

    @Override
    public void search(SearchView2.LoadListener listener) {
        searchWithQuery(listener);
    }

    @Override
    public void restoreSearchIntent(SearchView2.QueryCallback callback) {
        String savedQuery = preferences.getString("Search_intent", null);
        // The callback is skipped when no Search_intent value is stored.
        if (savedQuery != null) {
            callback.onQuery(savedQuery);
        }
    }

    @Override
    public void searchFor(String query, SearchView2.LoadListener listener) {
        ServerCredentials credentials = getCredentials();
        // The argument is appended to the address raw, with no separator or encoding, so it must
        // already be in URL form: address A and argument Q give the URL AQ.
        String joined = credentials.getIpAddress() + query;
        URL url = AppUtils.parseUrl(joined);
        loadResults(credentials, url, listener);
    }

    @Override
    public boolean isFinished(ComicItem item) {
        boolean saved = false;
        for (int i = 0; i < finishedItems.size(); i++) {
            // A match needs both the same id and an equal acquisition link; the loop stops at the
            // first match, and its cost grows with the snapshot size.
            if (finishedItems.get(i).getId() == item.getId() && finishedItems.get(i).getLinkAcquisition().equals(item.getLinkAcquisition())) {
                saved = true;
                break;
            }
        }
        return saved;
    }

    @Override
    public ServerCredentials getCredentials() {
        return server;
    }

    @Override
    public void setStartMode() {
        // Writes the shared AppConfig.startMode; WebViewActivity sets it to 4 in its onCreate.
        AppConfig.startMode = 3;
    }

    @Override
    public void saveLayout() {
        // Persists the current AppConfig.layoutMode under browserLayout.
        prefsEditor.putInt("browserLayout", AppConfig.layoutMode);
        prefsEditor.apply();
    }

    @Override
    public void reloadFinished() {
        finishedItems = dataManager.getFinishedItems();
    }

    @Override
    public String getQuery() {
        return query;
    }

}
