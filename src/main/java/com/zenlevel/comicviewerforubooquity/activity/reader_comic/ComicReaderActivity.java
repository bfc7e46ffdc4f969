package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of the book at a time; the buttons turn the pages and, after the last page, open
 * the next book of the listing. The book and its page go to Recently viewed on leaving.
 */
public class ComicReaderActivity extends BaseActivity implements ComicReaderView {

    private ComicReaderPresenter presenter;
    private ImageView pageImage;
    private TextView titleText;
    private Drawable cover;
    private List<String> pageUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        applyScreenOrientation();
        setContentView(R.layout.activity_comic_reader);
        pageImage = findViewById(R.id.reader_page);
        titleText = findViewById(R.id.reader_title);
        presenter = new ComicReaderPresenter(this);
        presenter.loadFromIntent(this, getIntent());
    }

    @Override
    protected void onPause() {
        // The page goes into the intent too, so a rotated screen opens where it was left.
        presenter.putPageInIntent(getIntent(), presenter.getCurrentPage());
        presenter.saveHistory(getIntent(), presenter.getCurrentPage());
        super.onPause();
    }

    @Override
    public void showCover(Bitmap bitmap) {
        // Stays in place as the placeholder while a page loads.
        cover = new BitmapDrawable(getResources(), bitmap);
        pageImage.setImageDrawable(cover);
    }

    @Override
    public void showTitle(String title) {
        titleText.setText(title);
    }

    @Override
    public void showPageUrls(List<String> imageUrls) {
        pageUrls = imageUrls;
    }

    @Override
    public void showPage(int currentPage) {
        // A book whose page count the feed does not give has no page links.
        if (currentPage >= pageUrls.size()) return;
        presenter.setCurrentPage(currentPage);
        if (AppConfig.markFinished && presenter.isLastPage()) presenter.saveFinished(presenter.getCurrentBook());
        Glide.with(this).load(AppUtils.buildAuthGlideUrl(presenter.getServer(), pageUrls.get(currentPage))).placeholder(cover).into(pageImage);
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void previousPage(View view) {
        if (presenter.getCurrentPage() > 0) showPage(presenter.getCurrentPage() - 1);
    }

    public void nextPage(View view) {
        if (!presenter.isLastPage()) showPage(presenter.getCurrentPage() + 1);
        else if (!presenter.isLastBook()) {
            AppUtils.openComic(this, presenter.getServer(), presenter.getNextBook(), view, pageImage, true);
            finish();
        }
    }
}
