/*
 * Declares the search screen's model calls: saving and restoring server credentials through
 * intents, reading the query, running a search with a load listener, checking whether an item is
 * finished, and keeping layout and start-mode settings. Results reach the screen through the
 * callbacks and listeners declared in SearchView2 and SearchScreen.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

/**
 * Model side of the search screen: implemented by SearchInteractor, called by SearchPresenter.
 */
interface SearchModel {

    List<ComicItem> getResults();
    void saveCredentials(Intent data);
    void restoreCredentials(Intent data, SearchView2.CredentialsCallback callback);
    void notifyReady(Intent data, SearchView2.ReadyCallback callback);
    void readQuery(Intent data, SearchScreen.SearchQueryListener listener);
    void search(SearchView2.LoadListener listener);
    void restoreSearchIntent(SearchView2.QueryCallback callback);
    void searchFor(String query, SearchView2.LoadListener listener);
    boolean isFinished(ComicItem item);
    ServerCredentials getCredentials();
    void setStartMode();
    void saveLayout();
    void reloadFinished();
    String getQuery();
}
