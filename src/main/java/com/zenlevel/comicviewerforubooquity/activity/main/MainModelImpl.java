/*
 * Backs the main screen with data kept in the default SharedPreferences and in the ItemDatabase
 * instance. Saved servers, favorites, finished URLs and the current server live under fixed or
 * indexed preference keys, and load() reads them into memory. Each change to the server list is
 * written straight back with commit(). The recent list is a filtered copy of the database's items
 * whose server matches the current server's address, and it is rebuilt after each change. Network
 * work goes through ArchiveCheckTask and AsyncComicLoader, whose onPostExecute overrides turn
 * their results into calls on the presenter's callbacks.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.archive.ArchiveResult;
import com.zenlevel.comicviewerforubooquity.custom.ErrorInfo;
import com.zenlevel.comicviewerforubooquity.download.ArchiveCheckTask;
import com.zenlevel.comicviewerforubooquity.download.AsyncComicLoader;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

class MainModelImpl implements MainModel {

    /**
     * Static, so every instance shares one list; loadFinished clears and refills it.
     */
    private static List<String> finishedUrls = new ArrayList<>();

    private Context context;
    private ItemDatabase comicDatabase;
    /**
     * Starts as a fresh object so that loadCurrentServer has one to fill in place; connect
     * replaces it, and setCurrentServer can replace it with null.
     */
    private ServerCredentials currentServer = new ServerCredentials();
    private List<ComicItem> favoriteComics = new ArrayList<>();
    private List<ComicItem> latestComics = new ArrayList<>();
    private List<ComicItem> recentComics = new ArrayList<>();
    private List<ServerCredentials> servers = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * One editor is reused for every write; each save or clear ends in commit(), which writes
     * synchronously.
     */
    private SharedPreferences.Editor preferencesEditor;

    MainModelImpl(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        comicDatabase = ItemDatabase.getInstance(context);
        // Filters with whatever currentServer holds at construction, before load() has read the
        // saved server; the presenter's setCurrentServer later rebuilds the list through
        // loadRecent.
        recentComics = filterByCurrentServer(comicDatabase.getRecentItems());
    }

    // Keeps only the items that belong to the current server
    private List<ComicItem> filterByCurrentServer(List<ComicItem> comicItems) {
        List<ComicItem> filterList = new ArrayList<>();

        for (ComicItem comicItem : comicItems) {
            // An item is kept only when its server string equals the current server's address and
            // neither is null: with current address A, items with server A are kept and items with
            // server B or a null server are dropped.
            if (comicItem.getServer() != null
                    && currentServer != null
                    && currentServer.getIpAddress() != null
                    && comicItem.getServer().equals(currentServer.getIpAddress())) {

                filterList.add(comicItem);
            }
        }

        return filterList;
    }

    private void clearCurrentServer() {
        preferencesEditor.remove("current1NickName");
        preferencesEditor.remove("current1IpAddress");
        preferencesEditor.remove("current1UserName");
        preferencesEditor.remove("current1PassWord");
        // Removes the same four keys that saveCurrentServer writes, so a later loadCurrentServer
        // reads nulls.
        preferencesEditor.commit();
    }

    private List<ComicItem> reloadRecent() {
        // Clearing first empties the old list object, which a caller may still hold from
        // getRecentComics, before the field points at a new filtered list.
        recentComics.clear();
        recentComics = filterByCurrentServer(comicDatabase.getRecentItems());
        return recentComics;
    }

    private void saveCurrentServer() {
        preferencesEditor.putString("current1NickName", currentServer.getNickName());
        preferencesEditor.putString("current1IpAddress", currentServer.getIpAddress());
        preferencesEditor.putString("current1UserName", currentServer.getUserName());
        preferencesEditor.putString("current1PassWord", currentServer.getPassWord());
        preferencesEditor.commit();
    }

    private ServerCredentials loadCurrentServer() {
        // Fills the existing object in place instead of replacing it, and any key that was never
        // saved yields null; when currentServer is null nothing is read.
        if (currentServer != null) {
            currentServer.setNickName(preferences.getString("current1NickName", null));
            currentServer.setIpAddress(preferences.getString("current1IpAddress", null));
            currentServer.setUserName(preferences.getString("current1UserName", null));
            currentServer.setPassWord(preferences.getString("current1PassWord", null));
            return currentServer;
        } else {
            return null;
        }
    }

    private void loadFavorites() {
        favoriteComics.clear();
        // Favorites are stored as a count plus fourteen keys per index i, such as Favorites_title0
        // and Favorites_title1; a missing key falls back to 0 or null.
        int comicSize = preferences.getInt("Favorites_size", 0);

        for (int i = 0; i < comicSize; i++) {
            favoriteComics.add(new ComicItem(
                    preferences.getInt("Favorites_id" + i, 0),
                    preferences.getString("Favorites_title" + i, null),
                    preferences.getString("Favorites_author" + i, null),
                    preferences.getString("Favorites_content" + i, null),
                    preferences.getString("Favorites_linkAcquisition" + i, null),
                    preferences.getString("Favorites_linkSubsection" + i, null),
                    preferences.getString("Favorites_linkThumbnail" + i, null),
                    preferences.getString("Favorites_linkXmlPath" + i, null),
                    preferences.getString("Favorites_linkPrevious" + i, null),
                    preferences.getString("Favorites_linkNext" + i, null),
                    preferences.getString("Favorites_linkPse" + i, null),
                    preferences.getInt("Favorites_currentPage" + i, 0),
                    preferences.getInt("Favorites_totalPages" + i, 0),
                    preferences.getString("Favorites_server" + i, null)
            ));
        }
    }

    private void loadFinished() {
        finishedUrls.clear();
        // Uses the same count-plus-index layout: Finished_size entries are read from
        // Finished_linkURL0 onward.
        int finishedSize = preferences.getInt("Finished_size", 0);
        for (int i = 0; i < finishedSize; i++) {
            finishedUrls.add(preferences.getString("Finished_linkURL" + i, null));
        }
    }

    private void loadServers() {
        servers.clear();
        // Reads exactly Server1_size entries, so stale keys at higher indexes that saveServers
        // left behind are never read.
        int serverSize = preferences.getInt("Server1_size", 0);

        for (int i = 0; i < serverSize; i++) {
            servers.add(new ServerCredentials(
                    preferences.getString("Server1_nickname" + i, null),
                    preferences.getString("Server1_ipaddress" + i, null),
                    preferences.getString("Server1_username" + i, null),
                    preferences.getString("Server1_password" + i, null)
            ));
        }
    }

    private void saveServers() {
        // Rewrites the count and every entry from index 0; when the list shrinks, e.g. from 3 to
        // 2, the index-2 keys stay in preferences but loadServers stops at the new count.
        preferencesEditor.putInt("Server1_size", servers.size());

        for (int i = 0; i < servers.size(); i++) {
            preferencesEditor.putString("Server1_nickname" + i, servers.get(i).getNickName());
            preferencesEditor.putString("Server1_ipaddress" + i, servers.get(i).getIpAddress());
            preferencesEditor.putString("Server1_username" + i, servers.get(i).getUserName());
            preferencesEditor.putString("Server1_password" + i, servers.get(i).getPassWord());
        }

        preferencesEditor.commit();
    }

    private void loadRtlSetting() {
        // Sets the global AppConfig flag directly, with false when it was never saved.
        AppConfig.rtlEnabled = preferences.getBoolean("RTL_enabled", false);
    }

    @Override
    public ServerCredentials getCurrentServer() {
        return currentServer;
    }

    @Override
    public void removeServer(int position) {
        // position must be in 0..size-1, or List.remove throws; the shortened list is saved at
        // once.
        servers.remove(position);
        saveServers();
    }

    @Override
    public void connect(Intent intent, MainPresenter.ConnectionCallback callback) {
        // Three cases: with no flag extra this is a normal start and onConnected fires; a true
        // flag rebuilds currentServer from the intent's extras and reports cancelled or
        // disconnected; a flag that is present but false fires no callback.
        if (intent.hasExtra("isIntentDisconnected")) {
            if (intent.getBooleanExtra("isIntentDisconnected", false)) {
                // This replacement is not written to preferences here; only setCurrentServer saves
                // the current server.
                currentServer = new ServerCredentials(
                        intent.getStringExtra("currentNickName"),
                        intent.getStringExtra("currentIpAddress"),
                        intent.getStringExtra("currentUserName"),
                        intent.getStringExtra("currentPassWord")
                );

                // Because the extras are removed, a second connect with the same intent falls into
                // the onConnected branch instead of repeating the error.
                intent.removeExtra("isIntentDisconnected");

                if (intent.hasExtra("isIntentCancelled")) {
                    intent.removeExtra("isIntentCancelled");
                    callback.onCancelled();
                } else {
                    callback.onDisconnected();
                }
            }
        } else {
            callback.onConnected();
        }
    }

    @Override
    public void updateRecent(final ComicItem comicItem, final MainPresenter.ItemCallback callback) {
        // Scans the current server's items, so the range index i is a position in the list that
        // the screen shows.
        final List<ComicItem> allItems = getRecentComics();

        for (int i = 0; i < allItems.size(); i++) {
            // Matching is by title and server, not by object identity. itemCount is the size of
            // the in-memory list, a locally built copy that the database call leaves unchanged:
            // with 5 items and a match at i = 2 the call is onItemRangeChanged(2, 5).
            if (allItems.get(i).getTitle().equals(comicItem.getTitle())
                    && allItems.get(i).getServer().equals(comicItem.getServer())) {

                comicDatabase.removeRecentItem(comicItem);
                callback.onItemRangeChanged(i, getRecentComics().size());
            }
        }

        // The item is added back after any old copy is removed, the list is rebuilt from the
        // database, and the insert is reported at position 0.
        comicDatabase.addRecentItem(comicItem);
        reloadRecent();
        callback.onItemInserted(0);
    }

    @Override
    public void removeRecent(final ComicItem comicItem, final MainPresenter.DoneCallback callback) {
        comicDatabase.removeRecentItem(comicItem);
        reloadRecent();
        callback.onDone();
    }

    @Override
    public void addServer(ServerCredentials serverCredentials) {
        // New servers go to the front at index 0, and the whole list is rewritten.
        servers.add(0, serverCredentials);
        saveServers();
    }

    @Override
    public void insertServer(ServerCredentials serverCredentials, int position) {
        // position may range over 0..size, so a server removed by removeServer can be put back at
        // its old index.
        servers.add(position, serverCredentials);
        saveServers();
    }

    @Override
    public void loadLatest(final ServerCredentials serverCredentials, final MainPresenter.LoadCallback callback) {
        // The loader gets the credentials plus the server address with ?latest=true, passed
        // through AppUtils.parseUrl.
        new AsyncComicLoader(serverCredentials) {
            @Override
            protected void onPostExecute(List<ComicItem> items) {
                super.onPostExecute(items);

                // A null result means the load failed; an empty list still clears the old items
                // and calls onLoadStarted, but never onLoadFinished.
                if (items != null) {
                    latestComics.clear();
                    callback.onLoadStarted();

                    if (!items.isEmpty()) {
                        for (ComicItem comicItem : items) {
                            // The latest list holds at most 48 items
                            if (latestComics.size() < 48) {
                                latestComics.add(comicItem);
                                // position is the new size, so counting starts at 1: the first
                                // item reports 1 and the 48th reports 48, while items past 48 are
                                // skipped as the loop runs on.
                                callback.onItemLoaded(comicItem, latestComics.size());
                            }
                        }

                        callback.onLoadFinished();
                    }
                } else {
                    callback.onLoadFailed();
                }
            }
        }.execute(AppUtils.parseUrl(serverCredentials.getIpAddress() + "?latest=true"));
    }

    @Override
    public void fetchServerInfo(final ServerCredentials serverCredentials, final MainPresenter.DetailCallback callback) {
        // Three outcomes reach the callback: null credentials or a null result give onError(null)
        // with no ErrorInfo, an unsuccessful result gives its response code and message, and a
        // successful one gives onSuccess.
        if (serverCredentials != null) {
            new ArchiveCheckTask(serverCredentials) {
                @Override
                protected void onPostExecute(ArchiveResult result) {
                    super.onPostExecute(result);

                    if (result != null) {
                        if (result.isSuccessful()) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new ErrorInfo(result.getResponseCode(), result.getMessage()));
                        }
                    } else {
                        callback.onError(null);
                    }
                }
            }.execute(AppUtils.parseUrl(serverCredentials.getIpAddress() + "?latest=true"));
        } else {
            callback.onError(null);
        }
    }

    @Override
    public void loadRecent(final MainPresenter.ListCallback callback) {
        // Rebuilds from the database instead of returning the cached list, so the filter uses the
        // current server that was just set.
        callback.onListLoaded(reloadRecent());
    }

    @Override
    public void loadSearch(MainPresenter.SearchCallback callback) {
        String query = preferences.getString("Search_intent", null);
        // Reads a saved query under Search_intent; if none is saved, the callback is never called.
        if (query != null) callback.onSearchFound(query);
    }

    @Override
    public boolean isFirstRun(Context context) {
        // The preference file is named by AppUtils.getAppVersion of the passed context and opened
        // through this.context. The first call for a given name returns true and stores false with
        // apply(), which writes to disk asynchronously; later calls return false.
        SharedPreferences firstRun = this.context.getSharedPreferences(AppUtils.getAppVersion(context), Context.MODE_PRIVATE);
        boolean isFirstRun = firstRun.getBoolean("firstrun", true);
        if (isFirstRun) firstRun.edit().putBoolean("firstrun", false).apply();
        return isFirstRun;
    }

    @Override
    public List<ServerCredentials> getServers() {
        return servers;
    }

    @Override
    public void setCurrentServer(ServerCredentials currentServer) {
        this.currentServer = currentServer;

        // Passing null clears the four saved keys, so the next load() fills the fields with nulls.
        if (currentServer != null) {
            saveCurrentServer();
        } else {
            clearCurrentServer();
        }
    }

    @Override
    public List<ComicItem> getRecentComics() {
        return recentComics;
    }

    @Override
    public List<ComicItem> getLatestComics() {
        return latestComics;
    }

    @Override
    public List<String> getFinishedUrls() {
        return finishedUrls;
    }

    @Override
    public boolean isRecentEmpty() {
        return getRecentComics().isEmpty();
    }

    @Override
    public boolean isServersEmpty() {
        return servers.isEmpty();
    }

    @Override
    public void load() {
        // Reads every saved setting but does not rebuild the recent list, which keeps the filter
        // applied at construction until loadRecent runs.
        loadServers();
        loadFavorites();
        loadFinished();
        loadRtlSetting();
        loadCurrentServer();
    }

    @Override
    public void resetCounter() {
        // Resets a shared counter in AppConfig. The presenter calls this from a background thread.
        AppConfig.counter = 0;
    }

    @Override
    public void close() {
        comicDatabase.closeDatabase();
    }
}
