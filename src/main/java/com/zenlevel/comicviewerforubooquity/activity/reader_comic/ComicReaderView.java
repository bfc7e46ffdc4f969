/*
 * Display operations the comic presenter calls while loading a comic, the Context used to build
 * its model, and a listener interface with start, finish and error hooks.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

interface ComicReaderView {

    void showCover(Bitmap bitmap);

    void showTitle(String title);

    void showPageUrls(List<String> imageUrls);

    void showPage(int currentPage);

    Context getContext();


    interface ComicReaderViewListener {

        void onStart();

        void onFinish();

        void onError();
    }
}
