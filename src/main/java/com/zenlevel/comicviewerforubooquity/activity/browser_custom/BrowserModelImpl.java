/*
 * Holds the browser screen's data: the active server credentials, favourites and recent items
 * narrowed to that server, finished items, and the two lists the view displays. dispatchIntent
 * refreshes favourites, then reports which page the intent or stored preferences select. Each load
 * method copies its source list into comics or latestComics and reports every item through
 * callbacks. The useLatest flag, set by each load method, decides which of those two lists
 * receives the items. Credentials must be loaded before favourites or recent items are filtered,
 * because filtering matches items against the configured address.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.download.AsyncComicLoader;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class BrowserModelImpl implements BrowserModel {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ItemDatabase dataManager;
    private List<ComicItem> comics;
    private List<ComicItem> latestComics;
    private List<ComicItem> filteredRecent;
    private List<ComicItem> favourites;
    private List<ComicItem> finishedComics;
    private ServerCredentials serverConfig;
    /**
     * When true, fillList writes into latestComics, otherwise into comics. loadLatestPage and
     * loadRecentComics set it true; loadFavouriteComics sets it false.
     */
    private boolean useLatest = false;

    /**
     * Favourites start empty and are filled only by refreshFavourites. Recent and finished items
     * are read from the database once here, and recent stays unfiltered until filterRecent runs.
     */
    BrowserModelImpl(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        dataManager = ItemDatabase.getInstance(context);
        comics = new ArrayList<>();
        latestComics = new ArrayList<>();
        favourites = new ArrayList<>();
        filteredRecent = dataManager.getRecentItems();
        finishedComics = dataManager.getFinishedItems();
    }

    /**
     * Keeps only items whose server string equals the configured IP address. The result is empty
     * when serverConfig or its address is null, and items with a null server are always dropped.
     * For example, three items of which one matches give a one-item list.
     */
    private List<ComicItem> filterByServer(List<ComicItem> items) {
        List<ComicItem> filteredItems = new ArrayList<>();
        for (ComicItem item : items) {
            if (item.getServer() != null && serverConfig != null && serverConfig.getIpAddress() != null) {
                if (item.getServer().equals(serverConfig.getIpAddress())) {
                    filteredItems.add(item);
                }
            }
        }
        return filteredItems;
    }

    /**
     * For non-empty input the target list is cleared and refilled in order, reporting
     * onProgress(i, size) after each add; four items give calls with i from 0 to 3 and size 4. For
     * empty input only onEmpty is called, and the stored lists keep their previous contents.
     */
    private void fillList(List<ComicItem> inputComicList, BrowserContract.ListCallback callback) {
        if (!inputComicList.isEmpty()) {
            callback.hideEmptyView();
            if (useLatest) {
                latestComics.clear();
                callback.clearList();
                for (int i = 0; i < inputComicList.size(); i++) {
                    latestComics.add(inputComicList.get(i));
                    callback.onProgress(i, inputComicList.size());
                }
            } else {
                comics.clear();
                callback.clearList();
                for (int i = 0; i < inputComicList.size(); i++) {
                    comics.add(inputComicList.get(i));
                    callback.onProgress(i, inputComicList.size());
                }
            }
        } else {
            callback.onEmpty();
        }
    }

    /**
     * Starts an asynchronous load of the server's latest items. Results arrive later through
     * handleResult, so latestComics is not yet refilled when this returns.
     */
    private void fetchLatestPage(BrowserContract.PagedCallback callback) {
        ServerCredentials server = getServerConfig();
        AsyncComicLoader task = new AsyncComicLoader(server) {
            protected void handleResult(List<ComicItem> result) {
                super.onPostExecute(result);
                // A null result is treated as a load failure, separate from an empty but
                // successful result.
                if (result != null) {
                    callback.onFinish();
                    if (!result.isEmpty()) {
                        // At most 48 items are kept. The loop walks the whole result but adds only
                        // while the list holds fewer than 48, so a 60-item result stores indexes 0
                        // to 47 and reports onProgress for those 48 only.
                        int growPerPage = 48;
                        callback.onClear();
                        latestComics.clear();
                        callback.onReset();
                        for (int i = 0; i < result.size(); i++) {
                            if (latestComics.size() < growPerPage) {
                                latestComics.add(result.get(i));
                                callback.onProgress(i);
                            }
                        }
                    } else {
                        callback.onEmpty();
                    }
                } else {
                    callback.showLoadError();
                }
            }

            @Override
            protected void onPostExecute(List<ComicItem> items) {
                handleResult(items);
            }
        };
        // The request goes to the configured server address with the latest query appended.
        // getServerConfig must already hold credentials, so loadServerConfig has to run first.
        URL url = AppUtils.parseUrl(server.getIpAddress() + "?latest=true");
        task.execute(url);
    }

    /**
     * Re-reads recent items from the database and narrows them to the current server, replacing
     * the unfiltered snapshot taken by the constructor.
     */
    private void filterRecent() {
        filteredRecent = filterByServer(dataManager.getRecentItems());
    }

    @Override
    public List<ComicItem> getLatestComics() {
        return latestComics;
    }

    @Override
    public void loadServerConfig(Intent lastIntent, BrowserContract.ServerConfigCallback callback) {
        // The non-short-circuit | evaluates all three checks. Credentials are rebuilt only when
        // the intent names a favourites, recent or latest page. Otherwise the previous
        // serverConfig (null before any load) goes to the callback unchanged.
        if (hasFavoriteExtra(lastIntent) | hasRecentExtra(lastIntent) | hasLatestExtra(lastIntent)) {
            String currentNickName = null;
            String currentIpAddress = null;
            String currentUserName = null;
            String currentPassWord = null;

            if (lastIntent.hasExtra("currentNickName")) {
                currentNickName = lastIntent.getStringExtra("currentNickName");
            }
            if (lastIntent.hasExtra("currentIpAddress")) {
                currentIpAddress = lastIntent.getStringExtra("currentIpAddress");
            }
            if (lastIntent.hasExtra("currentUserName")) {
                currentUserName = lastIntent.getStringExtra("currentUserName");
            }
            if (lastIntent.hasExtra("currentPassWord")) {
                currentPassWord = lastIntent.getStringExtra("currentPassWord");
            }
            serverConfig = new ServerCredentials(currentNickName, currentIpAddress, currentUserName, currentPassWord);
            // If the intent carried no IP address, all four fields are replaced by the values
            // saveServerConfig last stored, not just the address.
            if (serverConfig.getIpAddress() == null) {
                serverConfig = new ServerCredentials(
                        prefs.getString("current1NickName", null),
                        prefs.getString("current1IpAddress", null),
                        prefs.getString("current1UserName", null),
                        prefs.getString("current1PassWord", null)
                );
            }
        }
        callback.onServerConfig(serverConfig);
    }

    @Override
    public void dispatchIntent(Intent intent, BrowserContract.IntentCallback callback) {
        // Favourites are refreshed before branching, so whichever page is chosen sees favourites
        // for the current server.
        refreshFavourites();
        if (hasFavoriteExtra(intent)) {
            callback.onFavourites();
        } else if (hasRecentExtra(intent)) {
            filterRecent();
            callback.onRecent();
        } else if (hasLatestExtra(intent)) {
            callback.onLatest();
        } else if (prefs.getBoolean(IntentConstants.browserPageKey, true)) {
            callback.onDefaultFavourites();
        } else if (prefs.getBoolean(IntentConstants.recentBaseKey, true)) {
            callback.onDefaultRecent();
        } else if (prefs.getBoolean(IntentConstants.latestBaseKey, true)) {
            callback.onDefaultLatest();
        }
    }

    @Override
    public void loadLatestPage(BrowserContract.PagedCallback callback) {
        useLatest = true;
        fetchLatestPage(callback);
    }

    @Override
    public void loadFavouriteComics(BrowserContract.ListCallback callback) {
        useLatest = false;
        callback.hideLoading();
        fillList(favourites, callback);
    }

    @Override
    public void loadSearchIntent(BrowserContract.SearchCallback callback) {
        // The callback fires only when a query is stored under this key; otherwise nothing
        // happens.
        String query = prefs.getString("Search_intent", null);
        if (query != null) {
            callback.onSearchIntent(query);
        }
    }

    @Override
    public boolean hasFavoriteExtra(Intent intent) {
        // The extra must be present and true; a present false value does not count. The recent and
        // latest checks below follow the same rule.
        return intent.hasExtra(IntentConstants.favoriteBaseKey) && intent.getBooleanExtra(IntentConstants.favoriteBaseKey, false);
    }

    @Override
    public boolean isFileListing(ComicItem item) {
        // Operator precedence groups the five | tests ahead of &&. The result is true only for a
        // non-null item with a non-null link that matches at least one listing pattern. All five
        // pattern tests run once both null checks pass.
        return item != null && item.getLinkSubsection() != null && item.getLinkSubsection().endsWith("?displayFiles=true") | item.getLinkSubsection().endsWith("all") | item.getLinkSubsection().endsWith("?latest=true") | item.getLinkSubsection().contains("?displayFiles=true&index=") | item.getLinkSubsection().contains("?search=true&searchstring=");
    }

    @Override
    public List<ComicItem> getComics() {
        return comics;
    }

    @Override
    public void loadRecentComics(BrowserContract.ListCallback callback) {
        // Because useLatest is set true here, recent items are written into latestComics rather
        // than comics.
        useLatest = true;
        callback.hideLoading();
        fillList(filteredRecent, callback);
    }

    @Override
    public boolean hasRecentExtra(Intent intent) {
        return intent.hasExtra(IntentConstants.recentBaseKey) && intent.getBooleanExtra(IntentConstants.recentBaseKey, false);
    }

    @Override
    public boolean isFavourite(ComicItem currentItem) {
        // Matches on id alone against the server-filtered favourites list, whereas isFinished also
        // compares the server.
        boolean isFavourites = false;
        for (int i = 0; i < favourites.size(); i++) {
            if (favourites.get(i).getId() == currentItem.getId()) {
                isFavourites = true;
                break;
            }
        }
        return isFavourites;
    }

    @Override
    public ServerCredentials getServerConfig() {
        return serverConfig;
    }

    @Override
    public boolean hasLatestExtra(Intent intent) {
        return intent.hasExtra(IntentConstants.latestBaseKey) && intent.getBooleanExtra(IntentConstants.latestBaseKey, false);
    }

    @Override
    public boolean isFinished(ComicItem currentItem) {
        boolean isFinished = false;
        for (int i = 0; i < finishedComics.size(); i++) {
            // An item counts as finished only when both id and server match, since finishedComics
            // is not filtered by server.
            if (finishedComics.get(i).getId() == currentItem.getId() && finishedComics.get(i).getServer().equals(currentItem.getServer())) {
                isFinished = true;
                break;
            }
        }
        return isFinished;
    }

    @Override
    public void setStartMode() {
        AppConfig.startMode = 2;
    }

    @Override
    public void saveServerConfig(Intent newIntent) {
        // Writes the current credentials under the same keys loadServerConfig falls back to.
        // Nothing is written while serverConfig is null, and apply() commits in the background.
        if (serverConfig != null) {
            prefsEditor.putString("current1NickName", serverConfig.getNickName());
            prefsEditor.putString("current1IpAddress", serverConfig.getIpAddress());
            prefsEditor.putString("current1UserName", serverConfig.getUserName());
            prefsEditor.putString("current1PassWord", serverConfig.getPassWord());
            prefsEditor.apply();
        }
    }

    @Override
    public void removeFavourite(ComicItem currentItem) {
        // Each favourite change goes to the database first, then the in-memory list is rebuilt, so
        // isFavourite reflects it at once. addFavourite follows the same order.
        dataManager.removeFavoriteItem(currentItem);
        refreshFavourites();
    }

    @Override
    public void saveLayout() {
        prefsEditor.putInt("browserLayout", AppConfig.layoutMode);
        prefsEditor.apply();
    }

    @Override
    public void addFavourite(ComicItem currentItem) {
        dataManager.addFavoriteItem(currentItem);
        refreshFavourites();
    }

    @Override
    public void reloadFinished() {
        // finishedComics is a snapshot, so this must be called after the database's finished items
        // change for isFinished to see them.
        finishedComics = dataManager.getFinishedItems();
    }

    public void refreshFavourites() {
        favourites = filterByServer(dataManager.getFavoriteItems());
    }
}
