/*
 * Lists the screen updates the presenter drives: loading and error display, the recent list's
 * empty state and change notifications, setup of and inserts into the latest list, search, and the
 * current-server display.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.content.Context;

import com.zenlevel.comicviewerforubooquity.custom.ErrorInfo;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

/**
 * Screen operations the presenter calls. getContext is also the presenter's source of
 * Context.
 */
interface MainView {

    void scrollListsToStart();

    void setupRecentList();

    void showError(final ErrorInfo errorInfo, final String message);

    void refreshLatest();

    /**
     * position comes from LoadCallback and counts from 1.
     */
    void notifyLatestInserted(ComicItem comicItem, int position);

    void notifyRecentRemoved(int positionStart, int itemCount);

    void notifyRecentInserted(int position);

    void showEmptyState();

    void hideEmptyState();

    void showLoading();

    void hideLoading();

    Context getContext();

    void setupLatestList();

    void showSearch(String query);

    void showCurrentServer(final ServerCredentials currentServer);
}
