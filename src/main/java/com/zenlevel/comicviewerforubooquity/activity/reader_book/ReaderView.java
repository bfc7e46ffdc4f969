package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

/**
 * State behind the book reader: the server, book and page restored from an intent, the history
 * and finished lists, and the display preferences.
 */
interface ReaderView {

    ServerCredentials getServer();

    void goToPage(int page);

    void saveState(Intent intent, ComicItem comic, int page);

    void restoreState(Intent intent, BookReaderContract.BookReaderCallback callback);

    void saveFinished(ComicItem comic);

    ComicItem getComic();

    int getCurrentPage();

    void loadPreferences();
}
