/*
 * Connects the browser view to a BrowserModelImpl created from the view's context. Most contract
 * methods forward straight to the model. The rest pass anonymous callbacks that turn model results
 * into view calls. In dispatchIntent the model picks favourites, recent or latest. The presenter
 * then switches the view to its folder recycler for favourites, or to its file recycler with a
 * loading indicator for recent and latest, before the list is filled.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

class BrowserPresenter implements BrowserContract {
    private BrowserModel model;
    private BrowserView view;

    BrowserPresenter(BrowserView view) {
        this.view = view;
        // The model is built from the view's context, so the view must supply a context when the
        // presenter is constructed.
        this.model = new BrowserModelImpl(view.getContext());
    }

    @Override
    public Context getContext() {
        return view.getContext();
    }

    @Override
    public boolean isFavoriteIntent(Intent intent) {
        return model.hasFavoriteExtra(intent);
    }

    @Override
    public boolean isFavourite(ComicItem comicItem) {
        return model.isFavourite(comicItem);
    }

    @Override
    public ServerCredentials getServerConfig() {
        return model.getServerConfig();
    }

    @Override
    public boolean isRecentIntent(Intent intent) {
        return model.hasRecentExtra(intent);
    }

    @Override
    public boolean isFileListing(ComicItem comicItem) {
        return model.isFileListing(comicItem);
    }

    @Override
    public List<ComicItem> getComics() {
        return model.getComics();
    }

    @Override
    public boolean isLatestIntent(Intent intent) {
        return model.hasLatestExtra(intent);
    }

    @Override
    public boolean isFinished(ComicItem comicItem) {
        return model.isFinished(comicItem);
    }

    @Override
    public List<ComicItem> getLatestComics() {
        return model.getLatestComics();
    }

    @Override
    public void saveServerConfig(Intent intent) {
        model.saveServerConfig(intent);
    }

    @Override
    public void removeFavourite(ComicItem currentItem) {
        model.removeFavourite(currentItem);
    }

    @Override
    public void setStartMode() {
        model.setStartMode();
    }

    @Override
    public void loadServerConfig(Intent intent) {
        // The model invokes this callback before returning, so the view already holds the
        // credentials when loadServerConfig completes.
        model.loadServerConfig(intent, new ServerConfigCallback() {
            @Override
            public void onServerConfig(ServerCredentials credentials) {
                view.setServerCredentials(credentials);
            }
        });
    }

    @Override
    public void addFavourite(ComicItem currentItem) {
        model.addFavourite(currentItem);
    }

    @Override
    public void reloadFinished() {
        model.reloadFinished();
    }

    @Override
    public void dispatchIntent(Intent intent) {
        model.dispatchIntent(intent, new IntentCallback() {
            @Override
            public void onFavourites() {
                showFavourites();
            }

            @Override
            public void onRecent() {
                showRecent();
            }

            @Override
            public void onLatest() {
                showLatestPaged();
            }

            // Default pages come from stored preferences rather than an intent extra. Default
            // favourites and default latest then notify the view through onDefaultPageLoaded; the
            // default recent page does not.
            @Override
            public void onDefaultFavourites() {
                showFavourites();
                view.onDefaultPageLoaded();
            }

            @Override
            public void onDefaultRecent() {
                showRecent();
            }

            @Override
            public void onDefaultLatest() {
                showLatestPaged();
                view.onDefaultPageLoaded();
            }

            // Favourites use the folder recycler and never show the loading indicator, yet
            // hideLoading still hides the progress bar before the list is filled.
            private void showFavourites() {
                prepareListViews();
                model.loadFavouriteComics(new ListCallback() {
                    @Override
                    public void onEmpty() {
                        view.showEmptyView();
                    }

                    @Override
                    public void onProgress(int progress, int size) {
                        view.onItemLoaded(progress);
                    }

                    @Override
                    public void hideEmptyView() {
                        view.hideEmptyView();
                    }

                    @Override
                    public void clearList() {
                        view.onListCleared();
                    }

                    @Override
                    public void hideLoading() {
                        view.hideProgressBar();
                    }
                });
            }

            // The recent list is filled before loadRecentComics returns, so restoreRecyclerState
            // runs only after every item has been reported.
            private void showRecent() {
                prepareLoadingViews();
                view.hideFolderRecycler();
                model.loadRecentComics(new ListCallback() {
                    @Override
                    public void onEmpty() {
                        view.showEmptyView();
                    }

                    @Override
                    public void onProgress(int progress, int size) {
                        view.onItemLoaded(progress);
                    }

                    @Override
                    public void hideEmptyView() {
                        view.hideEmptyView();
                    }

                    @Override
                    public void clearList() {
                        view.onListCleared();
                    }

                    @Override
                    public void hideLoading() {
                        view.hideProgressBar();
                    }
                });
                view.restoreRecyclerState();
            }

            // Scrolls to the top before the load starts. The progress bar shown by
            // prepareLoadingViews stays until onFinish, which the model calls only on a non-null
            // result.
            private void showLatestPaged() {
                prepareLoadingViews();
                view.scrollToTop();
                model.loadLatestPage(new PagedCallback() {
                    @Override
                    public void onFinish() {
                        view.hideProgressBar();
                    }

                    @Override
                    public void onProgress(int progress) {
                        view.onItemLoaded(progress);
                    }

                    @Override
                    public void showLoadError() {
                        view.showLoadError();
                    }

                    // The model calls onClear before onReset, so the empty view is hidden before
                    // the displayed list is cleared.
                    @Override
                    public void onClear() {
                        view.hideEmptyView();
                    }

                    @Override
                    public void onEmpty() {
                        view.showEmptyView();
                    }

                    @Override
                    public void onReset() {
                        view.onListCleared();
                    }
                });
            }

            // Used by the recent and latest pages. prepareListViews is its counterpart for
            // favourites and swaps which recycler and view-mode button are visible.
            private void prepareLoadingViews() {
                view.showLoading();
                view.showViewModeButton();
                view.showFileRecycler();
            }

            private void prepareListViews() {
                view.hideFileRecycler();
                view.hideViewModeButton();
                view.showFolderRecycler();
            }
        });
    }

    @Override
    public void loadSearchIntent() {
        // setSearchQuery is reached only when the model finds a stored query.
        model.loadSearchIntent(new SearchCallback() {
            @Override
            public void onSearchIntent(String query) {
                view.setSearchQuery(query);
            }
        });
    }

    @Override
    public void saveLayout() {
        model.saveLayout();
    }
}
