/*
 * The model side of the comic reader. The presenter forwards each of its calls here, adding the
 * current book to saveHistory and a callback to loadFromIntent. The model keeps the loaded book,
 * the server credentials and the current page between calls. It also answers next-book and
 * last-page queries and moves display flags in and out of stored preferences.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import android.content.Context;
import android.content.Intent;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

public interface ComicReaderModel {

    ServerCredentials getServer();

    void loadFromIntent(Context context, Intent intent, ComicReaderContract.ComicReaderCallback callback);

    void saveHistory(Intent intent, ComicItem currentBook, int currentPage);

    void saveFinished(ComicItem comic);

    ComicItem getCurrentBook();

    void putPageInIntent(Intent intent, int currentPage);

    ComicItem getNextBook();

    int getCurrentPage();

    boolean isLastPage();

    boolean isLastBook();

    void savePreferences();

    void loadPreferences();

    void setCurrentPage(int page);

    void setRightToLeft(boolean rightToLeft);
}
