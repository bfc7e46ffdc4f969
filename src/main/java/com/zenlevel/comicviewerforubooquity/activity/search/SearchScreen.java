/*
 * Display operations the presenter drives on the search activity: the result list, loading and
 * empty states, load errors, progress, page links, credentials and the query, plus the context the
 * model is built from.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Context;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

interface SearchScreen {

    void showLayoutMenuItem();

    Context getActivityContext();

    void showFileList();

    void prepareSearch();

    void notifyResultsChanged();

    void showCredentials(ServerCredentials server);

    void hideLoading();

    void showSearchResults();

    void showLoadError();

    void showEmptyView();

    void showProgress(int progress, int size);

    void showPageLinks(String previous, String next);

    void showQuery(String query);

    /**
     * Receives the query the model read from the launching Intent.
     */
    interface SearchQueryListener {
        void onQuerySubmitted(String query);
    }

}
