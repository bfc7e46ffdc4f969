/*
 * Connects the search activity to SearchInteractor: requests from the activity go to the model,
 * and model callbacks become SearchScreen calls. It owns a single model, created in the
 * constructor from the screen's context. There are two search paths: searchFor shows the result
 * views at once and loads a caller-given URL fragment, while restoreSearch prepares the screen,
 * runs the query stored earlier by readQuery and shows the result views only once the list
 * arrives. loadCredentials must come before either search, since the model takes the server
 * address from it.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

class SearchPresenter implements SearchView2 {

    private SearchScreen screen;
    private SearchModel model;

    SearchPresenter(SearchScreen activity) {
        screen = activity;
        // The model reads its finished-items snapshot here, once per presenter.
        model = new SearchInteractor(screen.getActivityContext());
    }

    /**
     * Shows the result list and the layout toggle.
     */
    private void showResultViews() {
        screen.showFileList();
        screen.showLayoutMenuItem();
    }

    @Override
    public String getQuery() {
        return model.getQuery();
    }

    @Override
    public void saveState(Intent data) {
        // The model writes its current credentials to preferences.
        model.saveCredentials(data);
    }

    @Override
    public void readQuery(Intent data, SearchScreen.SearchQueryListener listener) {
        model.readQuery(data, listener);
    }

    @Override
    public void searchFor(Object sender, String query) {
        showResultViews();
        // onLoadError (null list) opens the main screen disconnected, onEmpty (empty list) shows
        // the empty view, and onCleared redraws the results. Keep this mapping in step with the
        // copy in restoreSearch.
        model.searchFor(query, new LoadListener() {
            @Override
            public void onStarted() {
                screen.hideLoading();
            }

            @Override
            public void onProgress(int progress, int size) {
                screen.showProgress(progress, size);
            }

            @Override
            public void onPageLinks(String previous, String next) {
                screen.showPageLinks(previous, next);
            }

            @Override
            public void onLoadError() {
                screen.showLoadError();
            }

            @Override
            public void onSuccess() {
                screen.showSearchResults();
            }

            @Override
            public void onEmpty() {
                screen.showEmptyView();
            }

            @Override
            public void onCleared() {
                screen.notifyResultsChanged();
            }
        });
    }

    @Override
    public boolean isFinished(ComicItem item) {
        return model.isFinished(item);
    }

    @Override
    public Context getContext() {
        return screen.getActivityContext();
    }

    @Override
    public void loadCredentials(Intent data) {
        // The callback runs before restoreCredentials returns, so the screen shows the credentials
        // within this call.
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
        // prepareSearch runs before any load starts. notifyReady calls back at once, so the loads
        // are started within this call, and their results arrive later through the async tasks.
        screen.prepareSearch();
        model.notifyReady(data, new ReadyCallback() {
            private void startSearch() {
                // Searches with the query that readQuery stored in the model.
                model.search(new LoadListener() {
                    @Override
                    public void onStarted() {
                        // Unlike searchFor, the result views are shown here, after the result
                        // list has arrived.
                        screen.hideLoading();
                        showResultViews();
                    }

                    @Override
                    public void onProgress(int progress, int size) {
                        screen.showProgress(progress, size);
                    }

                    @Override
                    public void onPageLinks(String previous, String next) {
                        screen.showPageLinks(previous, next);
                    }

                    @Override
                    public void onLoadError() {
                        screen.showLoadError();
                    }

                    @Override
                    public void onSuccess() {
                        screen.showSearchResults();
                    }

                    @Override
                    public void onEmpty() {
                        screen.showEmptyView();
                    }

                    @Override
                    public void onCleared() {
                        screen.notifyResultsChanged();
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
        // Each non-empty load replaces the model's list with a new object, so a caller holding an
        // earlier list keeps the old items.
        return model.getResults();
    }

    @Override
    public void setStartMode() {
        // The model sets AppConfig.startMode to 3.
        model.setStartMode();
    }

    @Override
    public void reloadFinished() {
        // Only refreshes the finished-items snapshot used by isFinished. The search results
        // themselves are not reloaded.
        model.reloadFinished();
    }

    @Override
    public void loadSearchIntent() {
        model.restoreSearchIntent(new QueryCallback() {
            @Override
            public void onQuery(String query) {
                // Runs only when a Search_intent value is stored.
                screen.showQuery(query);
            }
        });
    }

    @Override
    public void saveLayout() {
        // The model saves AppConfig.layoutMode to preferences.
        model.saveLayout();
    }

}
