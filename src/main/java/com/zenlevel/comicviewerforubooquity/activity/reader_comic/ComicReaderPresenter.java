/*
 * Connects a ComicReaderView to a ComicReaderModelImpl. Each contract method is forwarded to the
 * model, and loadFromIntent turns the model's loading callbacks into view calls. Unlike the book
 * reader, loading starts at once on the calling thread rather than through a posted Runnable. The
 * neighbour lookup completes later through the model's own loader.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

class ComicReaderPresenter implements ComicReaderContract {

    private ComicReaderView view;
    private ComicReaderModel model;



    /**
     * Building the model here requires getContext to return a Context already.
     */
    ComicReaderPresenter(ComicReaderView view) {
        this.view = view;
        // The view's getContext() supplies the Context for the model's preferences and
        // database.
        this.model = new ComicReaderModelImpl(view.getContext());
    }



    @Override
    public ServerCredentials getServer() {
        return model.getServer();
    }

    @Override
    public void loadFromIntent(Context context, Intent intent) {
        model.loadFromIntent(context, intent, new ComicReaderCallback() {
            @Override
            public void onPageChanged(int currentPage) {
                // Stores the restored page in the model before the view shows it; this is the same
                // value the model has just set.
                model.setCurrentPage(currentPage);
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
            public void onPageUrlsLoaded(List<String> imageUrls) {
                // The list passed is the model's own pageUrls list.
                view.showPageUrls(imageUrls);
            }
        });
    }


    @Override
    public void saveHistory(Intent intent, int currentPage) {
        // Supplies the model's current book; the model still records its own page in the history
        // entry rather than the currentPage argument.
        model.saveHistory(intent, getCurrentBook(), currentPage);
    }

    @Override
    public void saveFinished(ComicItem comic) {
        model.saveFinished(comic);
    }

    @Override
    public void setRightToLeft(boolean rtl) {
        // Takes effect in storage at once, since the model saves all preferences right after
        // setting the flag.
        model.setRightToLeft(rtl);
    }

    @Override
    public void setCurrentPage(int currentPage) {
        model.setCurrentPage(currentPage);
    }

    @Override
    public ComicItem getCurrentBook() {
        return model.getCurrentBook();
    }

    @Override
    public void putPageInIntent(Intent intent, int currentPage) {
        model.putPageInIntent(intent, currentPage);
    }

    @Override
    public ComicItem getNextBook() {
        return model.getNextBook();
    }


    @Override
    public int getCurrentPage() {
        return model.getCurrentPage();
    }

    @Override
    public boolean isLastPage() {
        return model.isLastPage();
    }

    @Override
    public boolean isLastBook() {
        return model.isLastBook();
    }

    @Override
    public void savePreferences() {
        model.savePreferences();
    }

    @Override
    public void loadPreferences() {
        model.loadPreferences();
    }

}
