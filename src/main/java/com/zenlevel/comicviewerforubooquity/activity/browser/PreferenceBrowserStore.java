/*
 * Keeps the browser's working state in memory and writes it to the default shared preferences,
 * while bookmarks and finished items come from ItemDatabase. loadServer must run first, since
 * loadEntries, createEntry and bookmark filtering read the server field. Listings are fetched by
 * loader tasks that report in onPostExecute and feed populateList, which routes them into itemList
 * or folderList by the inSubsection flag. The path is a list with a separate position kept by
 * pushPath and popPath, and saveState and restoreCurrent round-trip it through indexed preference
 * keys.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.ItemCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.ListCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.PathCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.SearchCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.ServerCallback;
import com.zenlevel.comicviewerforubooquity.download.AsyncComicLoader;
import com.zenlevel.comicviewerforubooquity.download.ItemDetailsTask;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.model.StringPair;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles data persistence for the browser: shared preferences, bookmark
 * database, navigation path, and item lists.
 */
class PreferenceBrowserStore implements BrowserStore {

    /**
     * Set by loadEntries and read by populateList when a listing arrives, not when it was
     * requested. It decides whether results go to folderList or itemList.
     */
    private boolean inSubsection = false;
    private ComicItem currentItem;
    /**
     * Cached by findRootFolder and never cleared, so the first successful lookup is reused for
     * later restores.
     */
    private ComicItem rootFolder;
    /**
     * Number of path entries in use, starting at 0 for root; it equals the index one past the
     * current folder.
     */
    private int pathPosition;
    private SharedPreferences preferences;
    /**
     * Every write uses this one editor. saveLayout only stages a value, which is stored at the
     * next commit in saveState.
     */
    private SharedPreferences.Editor editor;
    private ItemDatabase database;
    private List<ComicItem> itemList;
    private List<ComicItem> folderList;
    private List<ComicItem> pathList;
    /**
     * Empty until refreshBookmarks runs, so isBookmarked answers false for every item until
     * restoreCurrent runs or a bookmark changes.
     */
    private List<ComicItem> bookmarks;
    private List<ComicItem> finishedItems;
    private ServerCredentials server;

    PreferenceBrowserStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        database = ItemDatabase.getInstance(context);
        itemList = new ArrayList<>();
        folderList = new ArrayList<>();
        pathList = new ArrayList<>();
        bookmarks = new ArrayList<>();
        // Read once here; later changes need reloadFinished.
        finishedItems = database.getFinishedItems();
    }

    /**
     * A null list means the load failed, and only showLoadError is called. An empty list gets
     * refreshItems and showEmptyMessage. Otherwise the target list is cleared and refilled, with
     * notifyItemInserted called for each index from 0 up.
     */
    private void populateList(List<ComicItem> items, ListCallback callback) {
        if (items != null) {
            callback.refreshItems(items);
            if (!items.isEmpty()) {
                callback.hideEmptyMessage();

                if (inSubsection) {
                    folderList.clear();
                    callback.clearItems();
                    for (int i = 0; i < items.size(); i++) {
                        folderList.add(items.get(i));
                        callback.notifyItemInserted(i);
                    }
                } else {
                    itemList.clear();
                    callback.clearItems();
                    for (int i = 0; i < items.size(); i++) {
                        itemList.add(items.get(i));
                        callback.notifyItemInserted(i);
                    }
                }
            } else {
                callback.showEmptyMessage();
            }
        } else {
            callback.showLoadError();
        }
    }

    /**
     * Keeps only items whose server string equals the current server's address. Items with no
     * server are dropped, and so is every item when that address is null. The server field must
     * already be set.
     */
    private List<ComicItem> filterByServer(List<ComicItem> source) {
        List<ComicItem> filtered = new ArrayList<>();
        for (ComicItem item : source) {
            if (item.getServer() != null && server.getIpAddress() != null) {
                if (item.getServer().equals(server.getIpAddress())) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    @Override
    public ComicItem createEntry(String query) {
        String server = getServer().getIpAddress();
        return new ComicItem(0, null, null,
                null, null, query,
                null, null,
                null, null, null,
                0, 0, server);
    }

    /**
     * Scans only while no root is cached. When several titles match "folders" ignoring case the
     * last one wins, and null is returned if none match.
     */
    public ComicItem findRootFolder(List<ComicItem> folders) {
        if (rootFolder == null) {
            for (ComicItem item : folders) {
                if (item.getTitle().equalsIgnoreCase("folders")) {
                    rootFolder = item;
                }
            }
        }
        return rootFolder;
    }

    @Override
    public ServerCredentials getServer() {
        return server;
    }

    @Override
    public void setPathPosition(int pathPosition) {
        this.pathPosition = pathPosition;
    }

    @Override
    public void saveState(Intent intent) {
        if (server != null) {
            editor.putString("current1NickName", server.getNickName());
            editor.putString("current1IpAddress", server.getIpAddress());
            editor.putString("current1UserName", server.getUserName());
            editor.putString("current1PassWord", server.getPassWord());
        }
        if (currentItem != null) {
            editor.putInt("currentId", currentItem.getId());
            editor.putString("currentTitle", currentItem.getTitle());
            editor.putString("currentAuthor", currentItem.getAuthor());
            editor.putString("currentContent", currentItem.getContent());
            editor.putString("currentLinkAcquisition", currentItem.getLinkAcquisition());
            editor.putString("currentLinkSubsection", currentItem.getLinkSubsection());
            editor.putString("currentLinkThumbnail", currentItem.getLinkThumbnail());
            editor.putString("currentLinkXmlPath", currentItem.getLinkXmlPath());
            editor.putString("currentLinkPrevious", currentItem.getLinkPrevious());
            editor.putString("currentLinkNext", currentItem.getLinkNext());
            editor.putString("currentLinkPse", currentItem.getLinkPse());
            editor.putInt("currentCurrentPage", currentItem.getCurrentPage());
            editor.putInt("currentTotalPages", currentItem.getTotalPages());
            editor.putString("currentServer", currentItem.getServer());
        }
        editor.putInt("browserPathPosition", pathPosition);
        editor.putInt("Browser_path_size", pathList.size());
        for (int i = 0; i < pathList.size(); i++) {
            editor.putInt("browserPathId" + i, pathList.get(i).getId());
            editor.putString("browserPathTitle" + i, pathList.get(i).getTitle());
            editor.putString("browserPathAuthor" + i, pathList.get(i).getAuthor());
            editor.putString("browserPathContent" + i, pathList.get(i).getContent());
            editor.putString("browserPathLinkAcquisition" + i, pathList.get(i).getLinkAcquisition());
            editor.putString("browserPathLinkSubsection" + i, pathList.get(i).getLinkSubsection());
            editor.putString("browserPathLinkThumbnail" + i, pathList.get(i).getLinkThumbnail());
            editor.putString("browserPathLinkXmlPath" + i, pathList.get(i).getLinkXmlPath());
            editor.putString("browserPathLinkPrevious" + i, pathList.get(i).getLinkPrevious());
            editor.putString("browserPathLinkNext" + i, pathList.get(i).getLinkNext());
            editor.putString("browserPathLinkPse" + i, pathList.get(i).getLinkPse());
            editor.putInt("browserPathCurrentPage" + i, pathList.get(i).getCurrentPage());
            editor.putInt("browserPathTotalPages" + i, pathList.get(i).getTotalPages());
            editor.putString("browserPathServer" + i, pathList.get(i).getServer());
        }
        editor.commit();
    }

    @Override
    public void loadServer(Intent intent, ServerCallback callback) {
        // With the folder flag set, credentials come from intent extras named without the digit,
        // and any missing one is left null. Otherwise the current1 values written by saveState are
        // used. The callback runs before this method returns.
        if (hasFolderFlag(intent)) {
            String ip = null, nick = null, user = null, pass = null;
            if (intent.hasExtra("currentNickName")) {
                nick = intent.getStringExtra("currentNickName");
            }
            if (intent.hasExtra("currentIpAddress")) {
                ip = intent.getStringExtra("currentIpAddress");
            }
            if (intent.hasExtra("currentUserName")) {
                user = intent.getStringExtra("currentUserName");
            }
            if (intent.hasExtra("currentPassWord")) {
                pass = intent.getStringExtra("currentPassWord");
            }
            server = new ServerCredentials(nick, ip, user, pass);
        } else {
            server = new ServerCredentials(
                    preferences.getString("current1NickName", null),
                    preferences.getString("current1IpAddress", null),
                    preferences.getString("current1UserName", null),
                    preferences.getString("current1PassWord", null));
        }
        callback.onServerLoaded(server);
    }

    @Override
    public void restoreCurrent(Intent intent, ItemCallback callback) {
        // Bookmarks are refreshed first so that isBookmarked reflects the loaded server.
        refreshBookmarks();
        // There are three sources, checked in order. The folder flag fetches the server's top
        // listing and restores its root folder. An item in the intent is used only while no
        // current item exists. Otherwise the saved item and path are rebuilt.
        if (hasFolderFlag(intent)) {
            // The listing is requested at the server address passed through AppUtils.parseUrl.
            // findRootFolder returns null if no entry is titled folders, and that null is passed
            // on as the restored item.
            new AsyncComicLoader(getServer()) {
                @Override
                protected void onPostExecute(List<ComicItem> items) {
                    super.onPostExecute(items);
                    if (items != null) {
                        if (!items.isEmpty()) {
                            ComicItem folder = findRootFolder(items);
                            setCurrentItem(folder);
                            callback.onItemRestored(folder);
                        } else {
                            callback.onNoItem();
                        }
                    } else {
                        callback.onLoadError();
                    }
                }
            }.execute(AppUtils.parseUrl(getServer().getIpAddress()));
        } else if (hasItemExtra(intent) && currentItem == null) {
            callback.onItemNavigated((ComicItem) intent.getSerializableExtra(IntentConstants.browserPageKey));
        } else {
            currentItem = new ComicItem(
                    preferences.getInt("currentId", 0),
                    preferences.getString("currentTitle", null),
                    preferences.getString("currentAuthor", null),
                    preferences.getString("currentContent", null),
                    preferences.getString("currentLinkAcquisition", null),
                    preferences.getString("currentLinkSubsection", null),
                    preferences.getString("currentLinkThumbnail", null),
                    preferences.getString("currentLinkXmlPath", null),
                    preferences.getString("currentLinkPrevious", null),
                    preferences.getString("currentLinkNext", null),
                    preferences.getString("currentLinkPse", null),
                    preferences.getInt("currentCurrentPage", 0),
                    preferences.getInt("currentTotalPages", 0),
                    preferences.getString("currentServer", null));
            // The callback runs before the path is read back, so during onItemOpened the path and
            // position still hold their earlier values.
            callback.onItemOpened(currentItem);

            // Missing keys default to 0, so a first run restores an empty path at root.
            pathPosition = preferences.getInt("browserPathPosition", 0);
            int pathSize = preferences.getInt("Browser_path_size", 0);
            pathList.clear();
            for (int i = 0; i < pathSize; i++) {
                pathList.add(new ComicItem(
                        preferences.getInt("browserPathId" + i, 0),
                        preferences.getString("browserPathTitle" + i, null),
                        preferences.getString("browserPathAuthor" + i, null),
                        preferences.getString("browserPathContent" + i, null),
                        preferences.getString("browserPathLinkAcquisition" + i, null),
                        preferences.getString("browserPathLinkSubsection" + i, null),
                        preferences.getString("browserPathLinkThumbnail" + i, null),
                        preferences.getString("browserPathLinkXmlPath" + i, null),
                        preferences.getString("browserPathLinkPrevious" + i, null),
                        preferences.getString("browserPathLinkNext" + i, null),
                        preferences.getString("browserPathLinkPse" + i, null),
                        preferences.getInt("browserPathCurrentPage" + i, 0),
                        preferences.getInt("browserPathTotalPages" + i, 0),
                        preferences.getString("browserPathServer" + i, null)));
            }
        }
    }

    @Override
    public void pushPath(ComicItem item, PathCallback callback) {
        // Entries at indexes from pathPosition up are removed from the end backwards, so the
        // remaining indexes stay valid. For example, path A, B, C at position 1 removes C then B,
        // appends D to give A, D, and sets the position to 2.
        if (pathPosition < pathList.size()) {
            for (int i = pathList.size() - 1; i >= 0; i--) {
                if (i >= pathPosition) {
                    pathList.remove(i);
                    callback.onPathRemoved(i);
                }
            }
        }
        pathList.add(item);
        // The position becomes the new length, which is then passed to onPathAdded.
        pathPosition = pathList.size();
        callback.onPathAdded(pathPosition);
    }

    @Override
    public void loadEntries(ComicItem item, ListCallback callback) {
        ServerCredentials credentials = getServer();
        // Reset on every call, so a root or non-folder item clears the flag set by an earlier
        // load.
        inSubsection = false;

        // A null item starts no request and calls no callback.
        if (item != null) {
            String url;
            // Without a subsection link the server root is listed; otherwise the link is appended
            // to the server address.
            if (item.getLinkSubsection() == null) {
                url = credentials.getIpAddress();
            } else {
                inSubsection = isFolderLink(item);
                url = credentials.getIpAddress() + item.getLinkSubsection();
            }

            // The page links and the list are fetched as two independent tasks on the same URL, and
            // may complete in either order.
            new ItemDetailsTask(credentials) {
                @Override
                protected void onPostExecute(StringPair pair) {
                    String previous = null;
                    String next = null;
                    super.onPostExecute(pair);
                    // A null pair still calls showPageLinks, with both links null.
                    if (pair != null) {
                        previous = pair.getFirst();
                        next = pair.getSecond();
                    }
                    callback.showPageLinks(previous, next);
                }
            }.execute(AppUtils.parseUrl(url));

            new AsyncComicLoader(credentials) {
                @Override
                protected void onPostExecute(List<ComicItem> items) {
                    super.onPostExecute(items);
                    populateList(items, callback);
                }
            }.execute(AppUtils.parseUrl(url));
        }
    }

    @Override
    public void loadSearchQuery(SearchCallback callback) {
        String query = preferences.getString("Search_intent", null);
        if (query != null) {
            callback.onSearchQuery(query);
        }
    }

    @Override
    public boolean isFolderLink(ComicItem item) {
        // The single | operators evaluate all five tests and give the same result as ||. Any one
        // suffix or substring match makes the item a folder link, for example a link ending in
        // ?latest=true.
        return item != null
                && item.getLinkSubsection() != null
                && (item.getLinkSubsection().endsWith("?displayFiles=true")
                | item.getLinkSubsection().endsWith("all")
                | item.getLinkSubsection().endsWith("?latest=true")
                | item.getLinkSubsection().contains("?displayFiles=true&index=")
                | item.getLinkSubsection().contains("?search=true&searchstring="));
    }

    @Override
    public List<ComicItem> getFolderList() {
        return folderList;
    }

    @Override
    public void clearFlag(Intent intent) {
        // Removing the extra makes hasFolderFlag false for this intent on later calls.
        intent.removeExtra(IntentConstants.browserBaseKey);
    }

    @Override
    public boolean isBookmarked(ComicItem item) {
        boolean isBookmarked = false;

        // Matches on id alone, because the list already holds only this server's bookmarks.
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).getId() == item.getId()) {
                isBookmarked = true;
                break;
            }
        }

        return isBookmarked;
    }

    @Override
    public List<ComicItem> getItemList() {
        return itemList;
    }

    public boolean hasItemExtra(Intent intent) {
        return intent.hasExtra(IntentConstants.browserPageKey);
    }

    @Override
    public boolean isFinished(ComicItem item) {
        boolean isFinished = false;

        for (int i = 0; i < finishedItems.size(); i++) {
            // Finished items are not filtered by server, so the server is compared as well as the id.
            if (finishedItems.get(i).getId() == item.getId()
                    && finishedItems.get(i).getServer().equals(item.getServer())) {
                isFinished = true;
                break;
            }
        }

        return isFinished;
    }

    @Override
    public List<ComicItem> getPath() {
        return pathList;
    }

    public boolean hasFolderFlag(Intent intent) {
        // True only when the extra exists and is true.
        return intent.hasExtra(IntentConstants.browserBaseKey)
                && intent.getBooleanExtra(IntentConstants.browserBaseKey, false);
    }

    @Override
    public void addBookmark(ComicItem item) {
        database.addFavoriteItem(item);
        // The cached bookmark list is read again and filtered again after each change.
        refreshBookmarks();
    }

    @Override
    public ComicItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void removeBookmark(ComicItem item) {
        database.removeFavoriteItem(item);
        refreshBookmarks();
    }

    @Override
    public ComicItem getCurrentFolder() {
        // pathPosition counts entries, so the current folder is at index pathPosition minus one;
        // at root there is no such entry.
        return pathList.get(pathPosition - 1);
    }

    @Override
    public void setCurrentItem(ComicItem item) {
        currentItem = item;
    }

    @Override
    public int getPathPosition() {
        return pathPosition;
    }

    @Override
    public boolean isAtRoot() {
        return pathPosition == 0;
    }

    @Override
    public boolean isAtFirstLevel() {
        return pathPosition == 1;
    }

    @Override
    public void setStartMode() {
        // Writes a global field in AppConfig, not a preference.
        AppConfig.startMode = 1;
    }

    @Override
    public void popPath() {
        // Only the position moves, so a later getCurrentFolder returns the entry before the one
        // just left.
        pathPosition--;
    }

    @Override
    public void saveLayout() {
        // Staged on the shared editor without a commit; it is stored when saveState next commits.
        editor.putInt("browserLayout", AppConfig.layoutMode);
    }

    @Override
    public void reloadFinished() {
        // Picks up finished flags recorded after construction.
        finishedItems = database.getFinishedItems();
    }

    public void refreshBookmarks() {
        // Reads all favourites and keeps those for the current server, so loadServer must have
        // run.
        bookmarks = filterByServer(database.getFavoriteItems());
    }
}
