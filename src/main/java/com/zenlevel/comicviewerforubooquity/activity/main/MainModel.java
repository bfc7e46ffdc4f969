/*
 * Declares the data layer that the main presenter drives: loading saved servers and settings,
 * switching the current server, keeping the recent and latest comic lists, and checking a server
 * and downloading its latest comics. Results of those steps come back through the callback
 * interfaces nested in MainPresenter, not as return values.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

interface MainModel {

    void load();

    void connect(Intent intent, MainPresenter.ConnectionCallback callback);

    void fetchServerInfo(ServerCredentials serverCredentials, MainPresenter.DetailCallback callback);

    void addServer(ServerCredentials serverCredentials);

    void insertServer(ServerCredentials serverCredentials, int position);

    void removeServer(int position);

    boolean isFirstRun(Context context);

    boolean isRecentEmpty();

    boolean isServersEmpty();

    void loadSearch(MainPresenter.SearchCallback callback);

    void updateRecent(ComicItem comicItem, MainPresenter.ItemCallback callback);

    void removeRecent(ComicItem comicItem, MainPresenter.DoneCallback callback);

    void loadRecent(MainPresenter.ListCallback callback);

    void loadLatest(ServerCredentials serverCredentials, MainPresenter.LoadCallback callback);

    void resetCounter();

    List<ComicItem> getRecentComics();

    List<ComicItem> getLatestComics();

    List<String> getFinishedUrls();

    List<ServerCredentials> getServers();

    ServerCredentials getCurrentServer();

    void setCurrentServer(ServerCredentials currentServer);

    /**
     * Closes the comic database, which the recent-list methods use, so it belongs at the end of
     * the screen's life.
     */
    void close();
}
