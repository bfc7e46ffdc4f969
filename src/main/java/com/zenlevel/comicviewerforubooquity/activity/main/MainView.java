package com.zenlevel.comicviewerforubooquity.activity.main;

import android.content.Context;

import com.zenlevel.comicviewerforubooquity.custom.ErrorInfo;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

/**
 * Screen operations the presenter calls. saveScreenOrientation is also the presenter's source of
 * Context.
 */
interface MainView {

    void openServerList();

    void closeDrawer();

    /**
     * Either argument may be null. The presenter passes both as null for a plain failure.
     */
    void showError(final ErrorInfo errorInfo, final String message);

    void refreshLatest();

    void notifyItemInserted(ComicItem comicItem, int position);

    void notifyItemRangeChanged(int positionStart, int itemCount);

    void notifyItemRemoved(int position);

    void showEmptyState();

    void hideEmptyState();

    void showLoading();

    void hideLoading();

    Context saveScreenOrientation();

    void loadScreenOrientation();

    void showSearch(String query);

    void showCurrentServer(final ServerCredentials currentServer);
}
