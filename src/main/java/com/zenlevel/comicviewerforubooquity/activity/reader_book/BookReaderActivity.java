package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;

/**
 * Shows the cover, title, downloaded file and position the presenter restores from the intent,
 * and saves the position to Recently viewed on leaving. No EPUB rendering engine is in the code
 * and none is written: this screen shows the downloaded book's details only.
 */
public class BookReaderActivity extends BaseActivity implements BookReaderView {

    private BookReaderPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        applyScreenOrientation();
        setContentView(R.layout.activity_book_reader);
        presenter = new BookReaderPresenter(this);
        presenter.openFromIntent(getIntent());
    }

    @Override
    protected void onPause() {
        // The book is restored on a posted message, so there is nothing to save before it ran.
        if (presenter.getCurrentBook() != null) presenter.saveHistory(getIntent(), presenter.getCurrentPage());
        super.onPause();
    }

    @Override
    public void showCover(Bitmap bitmap) {
        ((ImageView) findViewById(R.id.book_reader_cover)).setImageBitmap(bitmap);
    }

    @Override
    public void showTitle(String title) {
        ((TextView) findViewById(R.id.book_reader_title)).setText(title);
    }

    @Override
    public void showPage(int currentPage) {
        ((TextView) findViewById(R.id.book_reader_position)).setText("Position: " + currentPage);
    }

    @Override
    public void showFileName(String fileName) {
        ((TextView) findViewById(R.id.book_reader_file)).setText(fileName);
    }

    @Override
    public void loadPreferences() {
        presenter.loadPreferences();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
