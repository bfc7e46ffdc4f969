package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Context;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

/**
 * View side of the search screen. Every call comes from SearchPresenter or its load callbacks.
 */
interface SearchScreen {

    void hideProgressBar();

    Context getActivityContext();

    void showProgressBar();

    void prepareSearch();

    void showLoginPrompt();

    void showCredentials(ServerCredentials server);

    void showLoading();

    void showSearchResults();

    void goPreviousPage();

    void goNextPage();

    void showProgress(int progress, int size);

    void showError(String title, String message);

    void showQuery(String query);

    /**
     * SearchInteractor.readQuery calls this only when the Intent has a "query" extra.
     */
    interface SearchQueryListener {
        void onQuerySubmitted(String query);
    }

}
