/*
 * Lists what the presenter drives on the browser screen: the item list with its empty, loading and
 * error states, page links, the path display and its scrolling, the server and search query
 * display, and recycler state.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import android.content.Context;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

interface BrowserView {

    Context getContext();

    void clearItems();

    void reloadCurrentLevel();

    void updateNavigation();

    void showSearchQuery(String searchQuery);

    void showPageLinks(String previous, String next);

    void scrollPathTo(int x, int y);

    void showServer(ServerCredentials server);

    void notifyItemInserted(int size);

    void setPathPosition(int pathPosition);

    void notifyPathRemoved(int position);

    void hideLoading();

    void showEmptyMessage();

    void hideEmptyMessage();

    void showLoadError();

    void restoreRecyclerState();

    void showLoading();
}
