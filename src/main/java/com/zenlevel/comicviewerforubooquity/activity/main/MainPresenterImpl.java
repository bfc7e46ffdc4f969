/*
 * Mediates between a MainView and a MainModelImpl built from the view's context. Many methods just
 * forward to the model. The rest pass an anonymous callback and map each result to view calls,
 * such as recent-list notifications with their empty state, or a server check that leads into the
 * latest download. setCurrentServer is the central path: connect reaches it on a normal start, and
 * it refreshes every list for the chosen server.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenlevel.comicviewerforubooquity.custom.ErrorInfo;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

public class MainPresenterImpl implements MainPresenter {

    private MainModel model;
    private MainView view;

    MainPresenterImpl(MainView view) {
        this.view = view;
        // The view's getContext must already work when the presenter is built, because the model
        // reads preferences and the database in its constructor.
        this.model = new MainModelImpl(view.getContext());
    }

    @Override
    public Context getContext() {
        return view.getContext();
    }

    @Override
    public void removeServer(int position) {
        model.removeServer(position);
    }

    @Override
    public void connect(Intent intent) {
        model.connect(intent, new ConnectionCallback() {
            @Override
            public void onConnected() {
                // Re-applies the server the model already holds, which runs the full refresh in
                // setCurrentServer and saves that server again.
                setCurrentServer(getCurrentServer());
            }

            @Override
            public void onDisconnected() {
                // With both arguments null, the view chooses the message.
                view.showError(null, null);
            }

            @Override
            public void onCancelled() {
                view.showError(null, "Connection attempt was cancelled!");
            }
        });
    }

    @Override
    public void updateRecent(final ComicItem comicItem) {
        model.updateRecent(comicItem, new ItemCallback() {
            @Override
            public void onItemInserted(int position) {
                view.notifyRecentInserted(position);

                if (model.isRecentEmpty()) {
                    view.showEmptyState();
                } else {
                    view.hideEmptyState();
                }
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Both values pass through from the model, and the empty-state check runs after
                // each callback because the list can change between them.
                view.notifyRecentRemoved(positionStart,itemCount);

                if (model.isRecentEmpty()) {
                    view.showEmptyState();
                } else {
                    view.hideEmptyState();
                }
            }
        });
    }

    @Override
    public void removeRecent(ComicItem comicItem, final int position) {
        model.removeRecent(comicItem, new DoneCallback() {
            @Override
            public void onDone() {
                // itemCount is the size after removal: with 5 items and position 1 this becomes
                // notifyRecentRemoved(1, 4).
                view.notifyRecentRemoved(position, model.getRecentComics().size());

                if (model.isRecentEmpty()) {
                    view.showEmptyState();
                } else {
                    view.hideEmptyState();
                }
            }
        });
    }

    @Override
    public void addServer(ServerCredentials serverCredentials) {
        model.addServer(serverCredentials);
    }

    @Override
    public void insertServer(ServerCredentials serverCredentials, int position) {
        model.insertServer(serverCredentials, position);
    }

    @Override
    public boolean isFirstRun(Context context) {
        return model.isFirstRun(context);
    }

    @Override
    public ServerCredentials getCurrentServer() {
        return model.getCurrentServer();
    }

    @Override
    public void setCurrentServer(final ServerCredentials serverCredentials) {
        // The model stores the server before loadRecent, so the recent filter uses the new
        // address; the recent list is finished synchronously, while the server check reports later
        // through its callback.
        view.showLoading();
        view.showCurrentServer(serverCredentials);
        model.setCurrentServer(serverCredentials);

        // The recent list is rebuilt at once, and set up only when it has items.
        model.loadRecent(new ListCallback() {
            @Override
            public void onListLoaded(List<ComicItem> comicItems) {
                if (comicItems.isEmpty()) {
                    view.showEmptyState();
                } else {
                    view.setupRecentList();
                    view.hideEmptyState();
                }
            }
        });

        model.fetchServerInfo(serverCredentials, new DetailCallback() {
            @Override
            public void onSuccess() {
                // Loading is hidden only on this path, and the error path calls showError instead.
                // The latest list is set up before the download so that onLoadStarted and
                // onItemLoaded have a list to update.
                view.hideLoading();
                view.setupLatestList();

                model.loadLatest(serverCredentials, new LoadCallback() {
                    @Override
                    public void onLoadStarted() {
                        view.refreshLatest();
                    }

                    @Override
                    public void onItemLoaded(ComicItem comicItem, int position) {
                        view.notifyLatestInserted(comicItem, position);
                    }

                    // Nothing is needed at the end, since each item was already shown as it
                    // arrived.
                    @Override
                    public void onLoadFinished() {

                    }

                    @Override
                    public void onLoadFailed() {
                        view.showError(null, null);
                    }
                });
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                view.showError(errorInfo, null);
            }
        });
    }

    @Override
    public List<String> getFinishedUrls() {
        return model.getFinishedUrls();
    }

    @Override
    public List<ServerCredentials> getServers() {
        return model.getServers();
    }

    @Override
    public List<ComicItem> getRecentComics() {
        return model.getRecentComics();
    }

    @Override
    public List<ComicItem> getLatestComics() {
        return model.getLatestComics();
    }

    @Override
    public boolean isServersEmpty() {
        return model.isServersEmpty();
    }

    @Override
    public void closeDatabase() {
        model.close();
    }

    @Override
    public void loadSearchIntent() {
        model.loadSearch(new SearchCallback() {
            @Override
            public void onSearchFound(String query) {
                view.showSearch(query);
            }
        });
    }

    @Override
    public void scrollListsToStart() {
        view.scrollListsToStart();
    }

    @Override
    public void resetCounter() {
        // Runs the model's reset on an AsyncTask background thread and returns without waiting for
        // it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                model.resetCounter();
                return null;
            }
        }.execute();
    }

    @Override
    public void loadData() {
        model.load();
    }
}
