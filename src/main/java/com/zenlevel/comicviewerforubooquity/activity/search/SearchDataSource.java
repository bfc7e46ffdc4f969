/*
 * Declares the package-private contract a data source offers the search code: handling an Intent,
 * loading items and pages, and reporting results through callbacks nested in SearchView2. It also
 * covers bookmark checks, navigation by path, the current URL, the item list and clearing.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

interface SearchDataSource {

    void handleIntent(Intent intent);
    void setTitleListener(Intent intent, SearchScreen.SearchQueryListener queryListener);
    /**
     * Both this method and loadPageItems read the Intent and answer through a SearchView2 callback
     * rather than a return value.
     */
    void loadItems(Intent intent, SearchView2.CredentialsCallback callback);
    void load();
    void refresh();
    void loadPageItems(Intent intent, SearchView2.ReadyCallback callback);
    void setLoadListener(SearchView2.LoadListener loadListener);
    boolean isBookmarked(ComicItem comicItem);
    void setErrorListener(SearchView2.QueryCallback queryCallback);
    /**
     * Returns ServerCredentials, not a path.
     */
    ServerCredentials getCurrentFolder();
    void navigate(String path, SearchView2.LoadListener loadListener);
    String getCurrentUrl();
    List<ComicItem> getItems();
    void clear();
}
