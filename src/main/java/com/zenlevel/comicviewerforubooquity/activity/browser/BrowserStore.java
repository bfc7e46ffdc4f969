/*
 * Declares what the presenter needs from its persistence layer. The results of loadEntries,
 * loadServer, loadSearchQuery, restoreCurrent and pushPath are reported through the presenter's
 * nested callback interfaces rather than returned.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.ItemCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.ListCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.PathCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.SearchCallback;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserPresenter.ServerCallback;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

/**
 * Browser state and persistence: server credentials, current item, navigation path, bookmarks and
 * finished items. The path is a list plus a position, so entries past the position stay kept
 * until the next push discards them.
 */
interface BrowserStore {

    void addBookmark(ComicItem item);

    void clearFlag(Intent intent);

    ComicItem createEntry(String query);

    ComicItem getCurrentFolder();

    ComicItem getCurrentItem();

    List<ComicItem> getFolderList();

    List<ComicItem> getItemList();

    List<ComicItem> getPath();

    /**
     * Counts the path entries in use, so 0 means at root and getCurrentFolder reads index position
     * minus one.
     */
    int getPathPosition();

    ServerCredentials getServer();

    boolean isAtFirstLevel();

    boolean isAtRoot();

    boolean isBookmarked(ComicItem item);

    boolean isFolderLink(ComicItem item);

    boolean isFinished(ComicItem item);

    /**
     * Results can arrive after this method returns, through the callback.
     */
    void loadEntries(ComicItem item, ListCallback callback);

    void loadSearchQuery(SearchCallback callback);

    void loadServer(Intent intent, ServerCallback callback);

    void pushPath(ComicItem currentItem, PathCallback callback);

    void popPath();

    void removeBookmark(ComicItem currentItem);

    void reloadFinished();

    /**
     * Chooses between the intent's folder flag, an item in the intent, or saved preferences. It
     * needs loadServer first, because bookmarks are filtered by server.
     */
    void restoreCurrent(Intent intent, ItemCallback callback);

    void saveLayout();

    void saveState(Intent intent);

    void setCurrentItem(ComicItem currentItem);

    void setStartMode();

    void setPathPosition(int pathPosition);
}
