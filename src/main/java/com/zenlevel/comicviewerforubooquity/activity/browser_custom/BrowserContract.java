/*
 * Declares the operations the comic browser screen calls on its presenter, and the callback
 * interfaces the browser model uses to report results back. The presenter implements the outer
 * interface and passes anonymous callbacks into the model. The model calls them before returning,
 * except for the latest page, where they fire when the network load completes.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

public interface BrowserContract {
    /**
     * Sequence for the latest-page load: onFinish comes first on any non-null result. It is
     * followed either by onClear, onReset and one onProgress per kept item, or by onEmpty. A null
     * result yields only showLoadError.
     */
    interface PagedCallback {
        void onFinish();

        void onProgress(int progress);

        void showLoadError();

        void onClear();

        void onEmpty();

        void onReset();
    }

    /**
     * Sequence for lists already in memory: hideLoading first, then hideEmptyView, clearList and
     * one onProgress per item, or just onEmpty for an empty list.
     */
    interface ListCallback {
        void onEmpty();

        void onProgress(int progress, int size);

        void hideEmptyView();

        void clearList();

        void hideLoading();
    }

    interface SearchCallback {
        void onSearchIntent(String query);
    }

    interface ServerConfigCallback {
        void onServerConfig(ServerCredentials credentials);
    }

    interface IntentCallback {
        void onFavourites();

        void onRecent();

        void onLatest();

        void onDefaultFavourites();

        void onDefaultRecent();

        void onDefaultLatest();
    }

    Context getContext();
    boolean isFavoriteIntent(Intent intent);
    boolean isFavourite(ComicItem comicItem);
    ServerCredentials getServerConfig();
    boolean isRecentIntent(Intent intent);
    boolean isFileListing(ComicItem comicItem);
    List<ComicItem> getComics();
    boolean isLatestIntent(Intent intent);
    boolean isFinished(ComicItem comicItem);
    List<ComicItem> getLatestComics();
    void saveServerConfig(Intent intent);
    void removeFavourite(ComicItem currentItem);
    void setStartMode();
    void loadServerConfig(Intent intent);
    void addFavourite(ComicItem currentItem);
    void reloadFinished();
    void dispatchIntent(Intent intent);
    void loadSearchIntent();
    void saveLayout();
}
