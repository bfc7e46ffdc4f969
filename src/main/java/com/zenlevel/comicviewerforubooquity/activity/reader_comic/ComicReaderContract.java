/*
 * Operations the comic reader presenter offers its screen: loading a comic from an Intent, page
 * and next-book queries, history, finished state, and display preferences including reading
 * direction.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.util.List;

interface ComicReaderContract {

    ServerCredentials getServer();

    void loadFromIntent(Context context, Intent intent);

    void saveHistory(Intent intent, int currentPage);

    void saveFinished(ComicItem comic);

    ComicItem getCurrentBook();

    void putPageInIntent(Intent intent, int currentPage);

    ComicItem getNextBook();

    int getCurrentPage();

    boolean isLastPage();

    boolean isLastBook();

    void savePreferences();

    void loadPreferences();

    void setCurrentPage(int currentPage);

    void setRightToLeft(boolean rightToLeft);

    /**
     * Passed by the presenter to the model's loadFromIntent. During loading, onCoverLoaded (only
     * on API 16 and up), onBookLoaded, onPageUrlsLoaded and onPageChanged are called in that
     * order.
     */
    interface ComicReaderCallback {
        void onPageChanged(int currentPage);
        void onCoverLoaded(Bitmap coverImage);
        void onBookLoaded(ComicItem currentBook);
        void onPageUrlsLoaded(List<String> imageUrls);
    }

}
