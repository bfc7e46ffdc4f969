/*
 * Operations the book reader presenter offers its screen: tracking the current page, opening a
 * book from an Intent, saving history and finished state, and loading display preferences.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Intent;
import android.graphics.Bitmap;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

interface BookReaderContract {
    int getCurrentPage();

    void setCurrentPage(int currentPage);

    void openFromIntent(Intent intent);

    ServerCredentials getServer();

    void saveHistory(Intent intent, int page);

    void saveFinished(ComicItem comic);

    void loadPreferences();

    ComicItem getCurrentBook();

    /**
     * Implemented by the presenter and handed to the model, which calls it as each part of the
     * book is restored.
     */
    interface BookReaderCallback {
        void onPageChanged(int page);

        void onCoverLoaded(Bitmap coverImage);

        void onBookLoaded(ComicItem currentBook);

        void onFileNameLoaded(String fileName);
    }
}
