/*
 * Display operations the book presenter calls while restoring a book, plus the Context it needs to
 * build its model.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Context;
import android.graphics.Bitmap;

interface BookReaderView {

    void showCover(Bitmap bitmap);

    void showTitle(String title);

    void showPage(int currentPage);

    void showFileName(String fileName);

    void loadPreferences();

    Context getContext();

}
