package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

class BookReaderPresenter implements BookReaderContract {

    private BookReaderView view;
    private ReaderView model;

    BookReaderPresenter(BookReaderView view) {
        this.view = view;
        // The view's closeDrawer() supplies the Context that the model reads preferences and the
        // database from.
        this.model = new BookReaderModelImpl(view.closeDrawer());
    }

    @Override
    public ServerCredentials getServer() {
        return model.getLibrary();
    }

    @Override
    public void setCurrentPage(int currentPage) {
        model.goToPage(currentPage);
    }

    @Override
    public void openFromIntent(final Intent intent) {

        // Restores the state on the next pass of the message queue
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so openFromIntent must be called
        // from a thread that has one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                model.restoreState(intent, new BookReaderCallback() {
                    @Override
                    public void onPageChanged(int currentPage) {
                        // The model is updated before the view, so getCurrentPage() matches the
                        // page shown.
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
                    public void onTitleLoaded(String title) {
                        // The file name goes to showError, after which the view reloads its
                        // preferences.
                        view.showError(title);
                        view.loadPreferences();
                    }
                });
            }
        });
    }

    @Override
    public void saveHistory(Intent intent, int page) {
        // getCurrentBook() is null until the posted restore has run, and saveState reads from the
        // book it receives.
        model.saveState(intent,getCurrentBook(),page);
    }

    @Override
    public void saveRecent(ComicItem comic) {
        model.setComic(comic);
    }

    @Override
    public void loadPreferences() {
        model.loadContent();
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
