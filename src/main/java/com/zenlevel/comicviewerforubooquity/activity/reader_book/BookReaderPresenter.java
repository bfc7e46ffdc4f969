/*
 * Connects a BookReaderView to a BookReaderModelImpl. View calls are forwarded to the model, and
 * when a book is opened the model's restore callbacks become view updates. openFromIntent defers
 * restoring to a posted Runnable, so getCurrentBook and getServer return null until that Runnable
 * has run.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

class BookReaderPresenter implements BookReaderContract {

    private BookReaderView view;
    private ReaderView model;

    /**
     * The model is built here from getContext, so the view must already be able to supply its
     * Context when the presenter is created.
     */
    BookReaderPresenter(BookReaderView view) {
        this.view = view;
        // The view's getContext() supplies the Context that the model reads preferences and the
        // database from.
        this.model = new BookReaderModelImpl(view.getContext());
    }

    @Override
    public ServerCredentials getServer() {
        return model.getServer();
    }

    @Override
    public void setCurrentPage(int currentPage) {
        model.goToPage(currentPage);
    }

    @Override
    public void openFromIntent(final Intent intent) {

        // Restores the state on the next pass of the message queue
        Handler handler = new Handler();
        // A Handler made with no arguments binds to the calling thread's Looper, so openFromIntent
        // must be called on a thread that has one, such as the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                model.restoreState(intent, new BookReaderCallback() {
                    @Override
                    public void onPageChanged(int currentPage) {
                        // Sets the model's page again to the restored value before the view is
                        // told to show it.
                        model.goToPage(currentPage);
                        view.showPage(currentPage);
                    }
                    @Override
                    public void onCoverLoaded(Bitmap coverImage) {
                        view.showCover(coverImage);
                    }
                    @Override
                    public void onBookLoaded(ComicItem currentBook) {
                        view.showTitle(currentBook.getTitle());
                    }
                    @Override
                    public void onFileNameLoaded(String fileName) {
                        // The view shows the file name, then reloads its preferences.
                        view.showFileName(fileName);
                        view.loadPreferences();
                    }
                });
            }
        });
    }

    @Override
    public void saveHistory(Intent intent, int page) {
        // Passes the book restored from the Intent. The page argument is forwarded, but the model
        // stores its own current page in the history entry.
        model.saveState(intent,getCurrentBook(),page);
    }

    @Override
    public void saveFinished(ComicItem comic) {
        model.saveFinished(comic);
    }

    @Override
    public void loadPreferences() {
        model.loadPreferences();
    }

    @Override
    public ComicItem getCurrentBook() {
        return model.getComic();
    }


    @Override
    public int getCurrentPage() {
        return model.getCurrentPage();
    }

}
