/*
 * Sits between the browser view and a PreferenceBrowserStore it creates from the view's context,
 * passing most queries straight to the store. Navigation methods combine several steps.
 * navigateInto pushes the item onto the store's path and then opens it. goBack moves the path
 * position back and reopens the folder that is now current. openItem records the current item and
 * starts the store's asynchronous loads, whose results come back through anonymous callbacks that
 * only forward to the view.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

class BrowserPresenterImpl implements BrowserPresenter {

    private BrowserStore store;
    private BrowserView view;

    /**
     * The store is built from the view's context, so the view must already return one when the
     * presenter is created.
     */
    BrowserPresenterImpl(BrowserView view) {
        this.view = view;
        this.store = new PreferenceBrowserStore(view.getContext());
    }

    @Override
    public Context getContext() {
        return view.getContext();
    }

    @Override
    public void addBookmark(ComicItem currentItem) {
        store.addBookmark(currentItem);
    }

    @Override
    public void clearFlag(Intent intent) {
        store.clearFlag(intent);
    }

    @Override
    public ComicItem getCurrentItem() {
        return store.getCurrentItem();
    }

    @Override
    public List<ComicItem> getFolderList() {
        return store.getFolderList();
    }

    @Override
    public List<ComicItem> getItemList() {
        return store.getItemList();
    }

    @Override
    public int getPathPosition() {
        return store.getPathPosition();
    }

    @Override
    public void setPathPosition(int pathPosition) {
        store.setPathPosition(pathPosition);
    }

    @Override
    public void scrollPathTo(int x, int y) {
        view.scrollPathTo(x, y);
    }

    @Override
    public List<ComicItem> getPath() {
        return store.getPath();
    }

    @Override
    public ServerCredentials getServer() {
        return store.getServer();
    }

    @Override
    public void saveState(Intent intent) {
        store.saveState(intent);
    }

    /**
     * Chooses what to load. A non-null item wins over the query, and a query alone becomes a
     * search entry through createEntry. With both null, the existing current item is loaded again.
     * Loading is shown first and is hidden only when a list reaches refreshItems.
     */
    @Override
    public void openItem(ComicItem item, String query) {
        view.showLoading();

        boolean hasItem = item != null;
        boolean hasQuery = query != null;

        if (hasItem) {
            store.setCurrentItem(item);
        } else if (hasQuery) {
            ComicItem searchItem = store.createEntry(query);
            store.setCurrentItem(searchItem);
        }

        // The store fills its own item or folder list while these callbacks fire, so the view is
        // only told to clear, insert by index, or show messages and page links.
        store.loadEntries(getCurrentItem(), new ListCallback() {
            @Override
            public void showLoadError() {
                view.showLoadError();
            }

            @Override
            public void notifyItemInserted(int index) {
                view.notifyItemInserted(index);
            }

            @Override
            public void showPageLinks(String previous, String next) {
                view.showPageLinks(previous, next);
            }

            // The items themselves are not used here; they reach the view through the store's
            // lists and the notifyItemInserted calls that follow.
            @Override
            public void refreshItems(List<ComicItem> items) {
                view.hideLoading();
            }

            @Override
            public void hideEmptyMessage() {
                view.hideEmptyMessage();
            }

            @Override
            public void showEmptyMessage() {
                view.showEmptyMessage();
            }

            @Override
            public void clearItems() {
                view.clearItems();
            }
        });
    }

    @Override
    public boolean isBookmarked(ComicItem item) {
        return store.isBookmarked(item);
    }

    @Override
    public void loadServer(Intent intent) {
        store.loadServer(intent, new ServerCallback() {
            @Override
            public void onServerLoaded(ServerCredentials server) {
                view.showServer(server);
            }
        });
    }

    @Override
    public boolean isFolderLink(ComicItem item) {
        return store.isFolderLink(item);
    }

    @Override
    public void restoreCurrent(Intent intent) {
        // A restored root folder and an item passed in the intent both go through navigateInto and
        // so add a path entry. An item rebuilt from preferences is only opened, which leaves the
        // path as the store restores it.
        store.restoreCurrent(intent, new ItemCallback() {
            @Override
            public void onNoItem() {
                view.showEmptyMessage();
            }

            @Override
            public void onItemRestored(ComicItem item) {
                navigateInto(item);
            }

            @Override
            public void onLoadError() {
                view.showLoadError();
            }

            @Override
            public void onItemNavigated(ComicItem item) {
                navigateInto(item);
            }

            @Override
            public void onItemOpened(ComicItem item) {
                // The recycler state is restored right after the loads start, before their results
                // arrive.
                openItem(item, null);
                view.restoreRecyclerState();
            }
        });
    }

    @Override
    public boolean isFinished(ComicItem item) {
        return store.isFinished(item);
    }

    @Override
    public void navigateInto(ComicItem item) {
        // Any path entries at or past the current position are dropped first, each one reported
        // through onPathRemoved, and then the item is appended.
        store.pushPath(item, new PathCallback() {
            @Override
            public void onPathRemoved(int position) {
                view.notifyPathRemoved(position);
            }

            @Override
            public void onPathAdded(int pathPosition) {
                view.notifyItemInserted(pathPosition);
            }
        });
        // The position is read only after pushPath, so the view gets the new length.
        // updateNavigation then runs once the loads have started, not when they finish.
        view.setPathPosition(getPathPosition());
        openItem(item, null);
        view.updateNavigation();
    }

    @Override
    public void removeBookmark(ComicItem currentItem) {
        store.removeBookmark(currentItem);
    }

    @Override
    public boolean isAtRoot() {
        return store.isAtRoot();
    }

    @Override
    public void setStartMode() {
        store.setStartMode();
    }

    @Override
    public void reloadFinished() {
        store.reloadFinished();
    }

    @Override
    public boolean isAtFirstLevel() {
        return store.isAtFirstLevel();
    }

    @Override
    public boolean isCurrentFolderLink() {
        return store.isFolderLink(store.getCurrentItem());
    }

    @Override
    public void loadSearchQuery() {
        store.loadSearchQuery(new SearchCallback() {
            @Override
            public void onSearchQuery(String query) {
                view.showSearchQuery(query);
            }
        });
    }

    /**
     * popPath only lowers the position, and getCurrentFolder reads the entry at position minus
     * one. From path A, B, C at position 3, this reopens B. The position must be at least 2 before
     * the call.
     */
    @Override
    public void goBack() {
        store.popPath();
        view.reloadCurrentLevel();
        openItem(store.getCurrentFolder(), null);
    }

    @Override
    public void saveLayout() {
        store.saveLayout();
    }
}
