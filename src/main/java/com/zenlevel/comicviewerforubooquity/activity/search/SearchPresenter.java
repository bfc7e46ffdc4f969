package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

/**
 * Connects SearchScreen to a SearchInteractor. Each LoadListener maps one model event to one
 * screen action.
 */
class SearchPresenter implements SearchView2 {

    private SearchScreen screen;
    private SearchModel model;

    SearchPresenter(SearchScreen activity) {
        screen = activity;
        model = new SearchInteractor(screen.getActivityContext());
    }

    /**
     * Shows the progress bar and then immediately hides it, so the bar always ends up hidden.
     */
    private void refreshResults() {
        screen.showProgressBar();
        screen.hideProgressBar();
    }

    @Override
    public String getQuery() {
        return model.getQuery();
    }

    @Override
    public void saveState(Intent data) {
        model.saveCredentials(data);
    }

    @Override
    public void readQuery(Intent data, SearchScreen.SearchQueryListener listener) {
        model.readQuery(data, listener);
    }

    @Override
    public void searchFor(Object sender, String query) {
        refreshResults();
        // onEmpty (null list) goes to the previous page, onCancelled (empty list) to the next
        // page, and onComplete shows the login prompt. Keep this mapping in step with the copy in
        // restoreSearch.
        model.searchFor(query, new LoadListener() {
            @Override
            public void onStarted() {
                screen.showLoading();
            }

            @Override
            public void onProgress(int progress, int size) {
                screen.showProgress(progress, size);
            }

            @Override
            public void onError(String title, String message) {
                screen.showError(title, message);
            }

            @Override
            public void onEmpty() {
                screen.goPreviousPage();
            }

            @Override
            public void onSuccess() {
                screen.showSearchResults();
            }

            @Override
            public void onCancelled() {
                screen.goNextPage();
            }

            @Override
            public void onComplete() {
                screen.showLoginPrompt();
            }
        });
    }

    @Override
    public boolean isSaved(ComicItem item) {
        return model.isSaved(item);
    }

    @Override
    public Context getContext() {
        return screen.getActivityContext();
    }

    @Override
    public void loadCredentials(Intent data) {
        model.restoreCredentials(data, new CredentialsCallback() {
            @Override
            public void onCredentials(ServerCredentials server) {
                screen.showCredentials(server);
            }
        });
    }

    @Override
    public ServerCredentials getCredentials() {
        return model.getCredentials();
    }

    @Override
    public void restoreSearch(Intent data) {
        // prepareSearch runs first because SearchInteractor.notifyReady calls onReady
        // synchronously, so the search starts inside this call.
        screen.prepareSearch();
        model.notifyReady(data, new ReadyCallback() {
            private void startSearch() {
                model.search(new LoadListener() {
                    @Override
                    public void onStarted() {
                        // Unlike searchFor, the progress bar reset happens here, after the result
                        // list has arrived.
                        screen.showLoading();
                        refreshResults();
                    }

                    @Override
                    public void onProgress(int progress, int size) {
                        screen.showProgress(progress, size);
                    }

                    @Override
                    public void onError(String title, String message) {
                        screen.showError(title, message);
                    }

                    @Override
                    public void onEmpty() {
                        screen.goPreviousPage();
                    }

                    @Override
                    public void onSuccess() {
                        screen.showSearchResults();
                    }

                    @Override
                    public void onCancelled() {
                        screen.goNextPage();
                    }

                    @Override
                    public void onComplete() {
                        screen.showLoginPrompt();
                    }
                });
            }

            @Override
            public void onReady() {
                startSearch();
            }
        });
    }

    @Override
    public List<ComicItem> getResults() {
        return model.getResults();
    }

    @Override
    public void setLayoutMode() {
        model.setLayoutMode();
    }

    @Override
    public void reloadResults() {
        // Only refreshes the saved-items snapshot used by isSaved. The search results themselves
        // are not reloaded.
        model.reloadSaved();
    }

    @Override
    public void loadSearchIntent() {
        model.restoreSearchIntent(new QueryCallback() {
            @Override
            public void onQuery(String query) {
                screen.showQuery(query);
            }
        });
    }

    @Override
    public void saveLayout() {
        model.saveLayout();
    }

}
