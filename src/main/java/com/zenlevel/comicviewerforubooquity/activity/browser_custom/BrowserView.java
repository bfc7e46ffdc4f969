/*
 * Lists the calls a browser screen takes from its presenter: giving a context, taking credentials
 * and a search query, reacting to a loaded item, a cleared list or the default page, and switching
 * the empty view, progress bar, error, view mode button and folder or file lists.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.content.Context;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

/**
 * Screen-side operations driven by the presenter.
 */
interface BrowserView {

    Context getContext();

    void setServerCredentials(ServerCredentials serverCredentials);

    void setSearchQuery(String query);

    void onItemLoaded(int position);

    void onListCleared();

    void onDefaultPageLoaded();

    void showEmptyView();

    void hideEmptyView();

    void hideProgressBar();

    void showLoadError();

    void showLoading();

    void showViewModeButton();

    void hideViewModeButton();

    void showFileRecycler();

    void hideFileRecycler();

    void showFolderRecycler();

    void hideFolderRecycler();

    void scrollToTop();

    void restoreRecyclerState();
}
