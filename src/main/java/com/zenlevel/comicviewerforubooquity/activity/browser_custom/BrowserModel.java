package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

/**
 * Data side of the browser presenter. Loads report through BrowserContract callbacks, not return
 * values. The three has*Extra checks classify the same favorite, recent and latest intents the
 * activity switches on.
 */
interface BrowserModel {
    void loadServerConfig(Intent intent, BrowserContract.ServerConfigCallback callback);

    void dispatchIntent(Intent intent, BrowserContract.IntentCallback callback);

    void loadFavouriteComics(BrowserContract.ListCallback callback);

    void loadRecentComics(BrowserContract.ListCallback callback);

    void loadLatestPage(BrowserContract.PagedCallback callback);

    void loadSearchIntent(BrowserContract.SearchCallback callback);

    List<ComicItem> getComics();

    List<ComicItem> getLatestComics();

    ServerCredentials getServerConfig();

    boolean hasLatestExtra(Intent intent);

    boolean hasRecentExtra(Intent intent);

    boolean hasFavoriteExtra(Intent intent);

    boolean isFinished(ComicItem comicItem);

    void saveServerConfig(Intent intent);

    void reloadFinished();

    void setStartMode();

    void saveLayout();

    boolean isFileListing(ComicItem comicItem);

    boolean isFavourite(ComicItem comicItem);

    void addFavourite(ComicItem comicItem);

    void removeFavourite(ComicItem comicItem);
}
