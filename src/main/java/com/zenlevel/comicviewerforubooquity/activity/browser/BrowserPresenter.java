/*
 * Defines what the browser screen can ask of its presenter (loading a server, opening and
 * navigating items, moving along the path, bookmarks, finished flags and saving state), plus the
 * callback interfaces through which the store hands results back. The presenter implements each
 * callback inline and turns it into calls on the view.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

public interface BrowserPresenter {

    void addBookmark(ComicItem currentItem);

    void clearFlag(Intent intent);

    Context getContext();

    ComicItem getCurrentItem();

    List<ComicItem> getFolderList();

    List<ComicItem> getItemList();

    int getPathPosition();

    List<ComicItem> getPath();

    ServerCredentials getServer();

    void goBack();

    boolean isAtFirstLevel();

    boolean isAtRoot();

    boolean isBookmarked(ComicItem item);

    boolean isCurrentFolderLink();

    boolean isFolderLink(ComicItem item);

    boolean isFinished(ComicItem item);

    void loadSearchQuery();

    void loadServer(Intent intent);

    void navigateInto(ComicItem item);

    void scrollPathTo(int x, int y);

    void openItem(ComicItem item, String query);

    void reloadFinished();

    void removeBookmark(ComicItem currentItem);

    void restoreCurrent(Intent intent);

    void saveLayout();

    void saveState(Intent intent);

    void setStartMode();

    void setPathPosition(int pathPosition);

    /**
     * Receives the outcome of one list load. A null result gives only showLoadError. An empty one
     * gives refreshItems then showEmptyMessage. A non-empty one gives refreshItems,
     * hideEmptyMessage, clearItems and then one notifyItemInserted per index. showPageLinks comes
     * separately from a second request.
     */
    interface ListCallback {

        void clearItems();

        void hideEmptyMessage();

        void notifyItemInserted(int position);

        void refreshItems(List<ComicItem> items);

        void showEmptyMessage();

        void showPageLinks(String previous, String next);

        void showLoadError();

    }

    interface PathCallback {

        void onPathAdded(int pathPosition);

        void onPathRemoved(int position);

    }

    interface SearchCallback {
        void onSearchQuery(String query);
    }

    interface ServerCallback {
        void onServerLoaded(ServerCredentials server);
    }

    /**
     * Reports how the store's restoreCurrent settled the starting item. onItemRestored, onNoItem
     * and onLoadError come from the asynchronous root listing, while onItemNavigated and
     * onItemOpened are called directly.
     */
    interface ItemCallback {
        void onItemNavigated(ComicItem item);
        void onItemOpened(ComicItem item);
        void onItemRestored(ComicItem item);
        void onNoItem();
        void onLoadError();
    }
}
