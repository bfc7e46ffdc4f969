package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

public interface BrowserContract {
    interface PagedCallback {
        void onFinish();

        void onProgress(int progress);

        void showLoading();

        void onClear();

        void onEmpty();

        void onReset();
    }

    interface ListCallback {
        void onEmpty();

        void onProgress(int progress, int size);

        void showLoading();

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
        void onLatest();

        void onFavourites();

        void onSearch();

        void onLatestAndLayout();

        void onFavouritesPaged();

        void onSearchAndLayout();
    }

    Context getContext();
    boolean isFavoriteIntent(Intent intent);
    boolean isFavourite(ComicItem comicItem);
    ServerCredentials getServerConfig();
    boolean isRecentIntent(Intent intent);
    boolean isFileListing(ComicItem comicItem);
    List<ComicItem> getComics();
    boolean isLatestIntent(Intent intent);
    boolean isLatestItem(ComicItem comicItem);
    List<ComicItem> getLatestComics();
    void saveServerConfig(Intent intent);
    void removeFavourite(ComicItem currentItem);
    void setListLayout();
    void loadServerConfig(Intent intent);
    void addFavourite(ComicItem currentItem);
    void reloadSavedFilters();
    void dispatchIntent(Intent intent);
    void loadSearchIntent();
    void saveLayout();
}
