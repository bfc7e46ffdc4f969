/*
 * Operations the search activity calls on its presenter for credentials, the query, searches,
 * results, finished-item checks and saved state, plus the callback types through which the model
 * hands answers back. LoadListener calls arrive when the async loads finish; SearchInteractor
 * invokes the other callbacks synchronously.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

public interface SearchView2 {

    Context getContext();

    ServerCredentials getCredentials();

    String getQuery();

    List<ComicItem> getResults();

    boolean isFinished(ComicItem item);

    void loadCredentials(Intent data);

    void loadSearchIntent();

    void reloadFinished();

    void readQuery(Intent data, SearchScreen.SearchQueryListener listener);

    void restoreSearch(Intent data);

    void saveState(Intent data);

    void saveLayout();

    void searchFor(Object sender, String query);

    void setStartMode();

    /**
     * Events of one search load. onPageLinks comes from a separate task, so it may arrive before or
     * after the others.
     */
    interface LoadListener {
        void onStarted();

        void onProgress(int progress, int size);

        void onCleared();

        void onPageLinks(String previous, String next);

        void onLoadError();

        void onSuccess();

        void onEmpty();
    }

    /**
     * Fired by notifyReady; the restored search starts from it.
     */
    interface ReadyCallback {
        void onReady();
    }

    /**
     * Receives the credentials taken from the Intent or from preferences.
     */
    interface CredentialsCallback {
        void onCredentials(ServerCredentials server);
    }

    /**
     * Receives the stored Search_intent text.
     */
    interface QueryCallback {
        void onQuery(String query);
    }

}
