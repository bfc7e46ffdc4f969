/*
 * Contract between the main screen and its presenter. The screen calls these methods, and the
 * nested callback interfaces carry results from the model back to the presenter, which turns them
 * into view updates.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.custom.ErrorInfo;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

public interface MainPresenter {

    void loadData();

    void connect(Intent intent);

    void updateRecent(ComicItem comicItem);

    void removeRecent(ComicItem comicItem, int position);

    void loadSearchIntent();

    void addServer(ServerCredentials serverCredentials);

    void insertServer(ServerCredentials serverCredentials, int position);

    void removeServer(int position);

    void scrollListsToStart();

    boolean isFirstRun(Context context);

    boolean isServersEmpty();

    void resetCounter();

    void closeDatabase();

    List<ComicItem> getRecentComics();

    List<ComicItem> getLatestComics();

    List<String> getFinishedUrls();

    List<ServerCredentials> getServers();

    ServerCredentials getCurrentServer();

    void setCurrentServer(ServerCredentials currentServer);

    Context getContext();

    interface ConnectionCallback {
        /**
         * At most one of these fires for each connect, and none fires when the disconnect flag is
         * false.
         */
        void onConnected();
        void onDisconnected();
        void onCancelled();
    }

    interface DetailCallback {
        void onSuccess();
        /**
         * errorInfo is null when no response detail exists, such as for missing credentials or a
         * null result.
         */
        void onError(ErrorInfo errorInfo);
    }

    interface ItemCallback {
        void onItemInserted(int position);
        void onItemRangeChanged(int positionStart, int itemCount);
    }

    interface ListCallback {
        void onListLoaded(List<ComicItem> comicItems);
    }

    interface LoadCallback {
        void onLoadStarted();
        /**
         * position is the list size after the add, counting from 1.
         */
        void onItemLoaded(ComicItem comicItem, int position);
        void onLoadFinished();
        void onLoadFailed();
    }

    interface SearchCallback {
        void onSearchFound(String query);
    }

    interface DoneCallback {
        void onDone();
    }
}
