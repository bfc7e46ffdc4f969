/*
 * Checks ComicReaderActivity end to end: Alpha 1 is opened by tapping it in a BrowserActivity
 * showing "Series A", and the reader it asks for is built from the intent the browser started. The
 * page on screen is identified by `shownPage`, which reads the colour of the loaded bitmap, and
 * results are checked in ItemDatabase's recently viewed and finished lists. The tests cover
 * paging, resuming from Recently viewed, marking a book finished on its last page, jumping to the
 * next book (also when the listing is split into one-item pages) and keeping the page across
 * recreation. The test library is started before and stopped after each test.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Books are opened from the browser's file grid of "Series A". Native graphics decode the pages the
 * stand-in streams, so the page on screen is told by its colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicReaderActivityTest {

    private TestLibrary library;
    private Context context;
    /**
     * Credentials returned when the library is registered, needed to reopen a book through
     * `AppUtils.openComic`.
     */
    private ServerCredentials server;

    @Before
    public void startServer() throws Exception {
        library = TestLibrary.start();
        context = RuntimeEnvironment.getApplication();
        server = library.storeAsCurrent(context, null, null);
    }

    @After
    public void stopServer() {
        library.stop();
    }

    @Test
    public void readerShowsPagesFromTheServerAndKeepsThePageInRecentlyViewed() {
        ActivityController<ComicReaderActivity> controller = openAlpha1FromBrowser();
        ComicReaderActivity reader = controller.get();
        ImageView page = reader.findViewById(R.id.reader_page);
        assertEquals("Alpha 1", ((TextView) reader.findViewById(R.id.reader_title)).getText().toString());
        // Indexes are zero-based: 0 is the first page, so this waits for the first image to finish
        // loading.
        TestLibrary.waitFor("page 1 on screen", () -> shownPage(page) == 0);

        reader.findViewById(R.id.reader_next).performClick();
        TestLibrary.waitFor("page 2 on screen", () -> shownPage(page) == 1);
        controller.pause().stop();

        List<ComicItem> recent = ItemDatabase.getInstance(context).getRecentItems();
        assertEquals(1, recent.size());
        assertEquals("Alpha 1", recent.get(0).getTitle());
        // The stored page is the zero-based index of the page last shown, here 1 after one tap on
        // next.
        assertEquals(1, recent.get(0).getCurrentPage());

        // Opened again from Recently viewed, the book resumes at its stored page
        AppUtils.openComic(reader, server, recent.get(0), page, null, false);
        // The reopened reader is built from the intent that `openComic` started, so it gets only
        // what that intent and the stored item carry.
        ComicReaderActivity again = Robolectric.buildActivity(ComicReaderActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        TestLibrary.waitFor("page 2 on screen again", () -> shownPage(again.findViewById(R.id.reader_page)) == 1);
    }

    @Test
    public void lastPageMarksTheBookFinishedAndNextOpensTheFollowingBook() {
        // as the drawer's "mark finished" switch keeps it
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Setting_finished", true).commit();
        // With the preference set before the reader starts, the reader sees it from its first
        // page.
        ActivityController<ComicReaderActivity> controller = openAlpha1FromBrowser();
        ComicReaderActivity reader = controller.get();
        ImageView page = reader.findViewById(R.id.reader_page);
        reader.findViewById(R.id.reader_next).performClick();
        TestLibrary.waitFor("page 2 on screen", () -> shownPage(page) == 1);
        // On the second page the book is not yet finished; the entry is written only once the last
        // page is shown.
        assertTrue(ItemDatabase.getInstance(context).getFinishedItems().isEmpty());

        reader.findViewById(R.id.reader_next).performClick();
        // Index 2 is the last page of Alpha 1, since the following tap leads to the next book.
        TestLibrary.waitFor("page 3 on screen", () -> shownPage(page) == 2);
        List<ComicItem> finished = ItemDatabase.getInstance(context).getFinishedItems();
        assertEquals(1, finished.size());
        assertEquals("Alpha 1", finished.get(0).getTitle());

        // A tap past the last page opens the next book once the folder's listing is known
        TestLibrary.waitFor("the next book", () -> {
            reader.findViewById(R.id.reader_next).performClick();
            return shadowOf(reader).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ComicReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alpha 2", next.getStringExtra("currentTitle"));
        // The reader ends itself after handing over to the next book.
        assertTrue(reader.isFinishing());

        // Recently viewed keeps one book per folder: Alpha 2 takes the place of Alpha 1
        controller.pause();
        // Pausing the first reader leaves Alpha 1 as the recent entry; it is replaced only when
        // the next reader pauses.
        assertEquals("Alpha 1", ItemDatabase.getInstance(context).getRecentItems().get(0).getTitle());
        // Alpha 2's reader must go through setup and pause before its entry is written.
        Robolectric.buildActivity(ComicReaderActivity.class, next).setup().pause();
        List<ComicItem> recent = ItemDatabase.getInstance(context).getRecentItems();
        // One entry, not two: both books are in Series A, so the new one takes the old one's slot.
        assertEquals(1, recent.size());
        assertEquals("Alpha 2", recent.get(0).getTitle());
    }

    @Test
    public void nextBookIsFoundOnTheNextPageOfTheListing() {
        // One item per listing page, so Alpha 2 sits on a later page than Alpha 1 and the reader
        // must fetch further listing pages to find it.
        library.server.setPageSize(1);
        ComicReaderActivity reader = openAlpha1FromBrowser().get();
        reader.findViewById(R.id.reader_next).performClick();
        reader.findViewById(R.id.reader_next).performClick();
        TestLibrary.waitFor("the next book", () -> {
            reader.findViewById(R.id.reader_next).performClick();
            return shadowOf(reader).peekNextStartedActivity() != null;
        });
        assertEquals("Alpha 2", shadowOf(reader).getNextStartedActivity().getStringExtra("currentTitle"));
    }

    @Test
    public void pageIsKeptWhenTheScreenTurns() {
        ActivityController<ComicReaderActivity> controller = openAlpha1FromBrowser();
        controller.get().findViewById(R.id.reader_next).performClick();
        // `recreate` destroys and rebuilds the activity as on a configuration change; index 1 must
        // come back rather than 0.
        controller.recreate();
        TestLibrary.waitFor("page 2 on screen", () -> shownPage(controller.get().findViewById(R.id.reader_page)) == 1);
    }

    /** Taps Alpha 1 in the browser's file grid and starts the reader it asks for. */
    private ActivityController<ComicReaderActivity> openAlpha1FromBrowser() {
        // The space in "Series A" is percent-encoded because the string is used as part of a URL.
        ComicItem seriesA = new ComicItem(0, "Series A", null, null, null, "folders/Series%20A/?displayFiles=true",
                null, "all?groupByFolder=true", null, null, null, 0, 0, library.address());
        Intent browse = new Intent(context, BrowserActivity.class).putExtra(IntentConstants.browserPageKey, seriesA);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup().get();
        RecyclerView files = browser.findViewById(R.id.browser_file_recycler_view);
        // Alpha 1 is expected to be the first child of the listing.
        TestLibrary.waitFor("the files of Series A", () -> files.getChildCount() > 0);
        files.getChildAt(0).performClick();
        return Robolectric.buildActivity(ComicReaderActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
    }

    /** The index of the loaded page: page i of the test comics is drawn with red 40 + 60 * i. */
    private static int shownPage(ImageView view) {
        Drawable drawable = view.getDrawable();
        // While Glide fades a new image in, the view holds a TransitionDrawable whose layer 1 is
        // the incoming image, so that layer is read.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        // -1 means no decoded page is on screen yet, which keeps `waitFor` polling.
        if (!(drawable instanceof GlideBitmapDrawable)) return -1;
        // Reverses red = 40 + 60 * i from the top-left pixel: red 160 gives (160 - 40) / 60 = 2;
        // rounding absorbs small shifts, so red 98 gives 0.97, which rounds to 1.
        return Math.round((Color.red(((GlideBitmapDrawable) drawable).getBitmap().getPixel(0, 0)) - 40) / 60f);
    }
}
