package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

/**
 * Data side of the browser presenter. Loads report through BrowserContract callbacks, not return
 * values. The three is*Intent checks classify the same favorite, recent and latest intents the
 * activity switches on.
 */
interface BrowserModel {
    void loadServerConfig(Intent intent, BrowserContract.ServerConfigCallback callback);

    void dispatchIntent(Intent intent, BrowserContract.IntentCallback callback);

    void loadComics(BrowserContract.ListCallback callback);

    void loadFavouritesPaged(BrowserContract.PagedCallback callback);

    void loadLatestItems(BrowserContract.PagedCallback callback);

    void search(BrowserContract.SearchCallback callback);

    List<ComicItem> getFavoriteItems();

    List<ComicItem> getRecentItems();

    ServerCredentials getSettings();

    boolean isLatestIntent(Intent intent);

    boolean isRecentIntent(Intent intent);

    boolean isFavoriteIntent(Intent intent);

    boolean isLatestItem(ComicItem comicItem);

    void storeIntent(Intent intent);

    void refresh();

    void reset();

    void clear();

    boolean isFileListing(ComicItem comicItem);

    boolean isFavourite(ComicItem comicItem);

    void addFavourite(ComicItem comicItem);

    void removeFavourite(ComicItem comicItem);
}
