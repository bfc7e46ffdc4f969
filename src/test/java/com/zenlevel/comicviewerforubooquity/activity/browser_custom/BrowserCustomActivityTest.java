/*
 * Robolectric tests for BrowserCustomActivity in its favorites, recently viewed and latest modes,
 * each chosen by one boolean extra. Each test fills the shared ItemDatabase or the test library's
 * folder and opens the activity through open(). It then polls with TestLibrary.waitFor until the
 * background load has filled a list, and checks which recycler is shown, how many rows it has and
 * which activity a click starts. Every test gets a fresh library and current server from the
 * @Before method, and the @After method stops that library.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.reader_comic.ComicReaderActivity;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserCustomActivityTest {

    private TestLibrary library;
    /**
     * Its address is the one the "own server" items are stored under; items stored under any other
     * address are expected to be filtered out of every list.
     */
    private ServerCredentials server;

    @Before
    public void startServer() throws Exception {
        library = TestLibrary.start("reader", "secret");
        // Makes this library the app's current server, so the activity loads from it without a
        // login step.
        server = library.storeAsCurrent(RuntimeEnvironment.getApplication(), "reader", "secret");
    }

    @After
    public void stopServer() {
        library.stop();
    }

    private static ItemDatabase database() {
        return ItemDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A folder entry: it has no file, thumbnail or page-streaming link and zero pages, unlike
     * book().
     */
    private ComicItem folder(int id, String title, String href, String serverAddress) {
        return new ComicItem(id, title, null, "files", null, href, null, "all?groupByFolder=true", null, null, null, 0, 0, serverAddress);
    }

    /**
     * A book on page 1 of the given page count; the pse link keeps the {pageNumber} and {maxWidth}
     * placeholders for the reader to fill in.
     */
    private ComicItem book(int id, String title, String path, int pages, String serverAddress) {
        return new ComicItem(id, title, "Series A", "CBZ", "file/" + path, null, "thumbnail/" + path,
                "folders/Series%20A/?displayFiles=true", null, null, "pse/" + path + "?page={pageNumber}&width={maxWidth}",
                1, pages, serverAddress);
    }

    /** Starts the list with the one extra that picks it, as the drawer or the main screen's "more" does. */
    private BrowserCustomActivity open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserCustomActivity.class);
        intent.putExtra(key, true);
        // setup() drives the activity through create, start and resume, so the load begins before
        // this returns.
        return Robolectric.buildActivity(BrowserCustomActivity.class, intent).setup().get();
    }

    private static View row(RecyclerView recycler, int position) {
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        // Null means the row is not laid out yet, which titles() treats as "keep waiting".
        return holder == null ? null : holder.itemView;
    }

    /**
     * Returns null while the list is hidden or any row is unbound, so waitFor keeps polling;
     * otherwise it joins the titles, e.g. "Series A, Series B".
     */
    private static String titles(RecyclerView recycler) {
        if (recycler.getVisibility() != View.VISIBLE) return null;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(recycler, i);
            if (row == null) return null;
            titles.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.textTitle)).getText());
        }
        return titles.toString();
    }

    @Test
    public void favoritesListTheServersBookmarkedFoldersWithStarsThatToggle() {
        database().addFavoriteItem(folder(1, "Series A", "folders/Series%20A/?displayFiles=true", server.getIpAddress()));
        // Stored under another server's address, so it must not appear; the expected text below
        // also fixes the order as insertion order.
        database().addFavoriteItem(folder(2, "Elsewhere", "folders/Elsewhere/?displayFiles=true", "http://10.0.0.9:2202/opds-comics/"));
        database().addFavoriteItem(folder(3, "Series B", "folders/Series%20B/?displayFiles=true", server.getIpAddress()));
        BrowserCustomActivity activity = open(IntentConstants.favoriteBaseKey);
        RecyclerView folders = activity.findViewById(R.id.browser_folder_recycler_view);
        TestLibrary.waitFor("the favorites", () -> "Series A, Series B".equals(titles(folders)));
        assertEquals(View.GONE, activity.findViewById(R.id.browser_file_recycler_view).getVisibility());

        // Row 1 is Series B; its star first removes the favorite (3 to 2 in the database), then
        // adds it back (2 to 3).
        View star = row(folders, 1).findViewById(R.id.browser_item_star_layout);
        star.performClick();
        assertEquals(2, database().getFavoriteItems().size());
        star.performClick();
        assertEquals(3, database().getFavoriteItems().size());

        // Opening a favorite starts the folder browser; building that activity from the started
        // intent checks that the intent is enough to load the folder's two files.
        row(folders, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        RecyclerView files = browser.findViewById(R.id.browser_file_recycler_view);
        TestLibrary.waitFor("the folder's files", () -> files.getVisibility() == View.VISIBLE && files.getAdapter().getItemCount() == 2);
    }

    @Test
    public void favoritesOfAnotherServerOnlyShowTheEmptyView() {
        database().addFavoriteItem(folder(2, "Elsewhere", "folders/Elsewhere/?displayFiles=true", "http://10.0.0.9:2202/opds-comics/"));
        BrowserCustomActivity activity = open(IntentConstants.favoriteBaseKey);
        // With no favorite for the current server, the error layout serves as the empty view.
        TestLibrary.waitFor("the empty view", () -> activity.findViewById(R.id.browser_layout_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.browser_folder_recycler_view).getVisibility());
    }

    @Test
    public void recentlyViewedShowsTheServersStoredBooksAsCoversAndTheLayoutToggles() {
        // Inserted as 11, 13, 12; 13 belongs to another server, so two covers remain.
        database().addRecentItem(book(11, "Alpha 1", "Series%20A/Alpha%201.cbz", 3, server.getIpAddress()));
        database().addRecentItem(book(13, "Other", "Series%20A/Other.cbz", 3, "http://10.0.0.9:2202/opds-comics/"));
        database().addRecentItem(book(12, "Alpha 2", "Series%20A/Alpha%202.cbz", 3, server.getIpAddress()));
        BrowserCustomActivity activity = open(IntentConstants.recentBaseKey);
        RecyclerView files = activity.findViewById(R.id.browser_file_recycler_view);
        TestLibrary.waitFor("the recent covers", () -> files.getVisibility() == View.VISIBLE
                && files.getAdapter().getItemCount() == 2 && TestLibrary.coverShown(files, 0) && TestLibrary.coverShown(files, 1));
        // Covers start as a three-column grid.
        assertEquals(3, ((GridLayoutManager) files.getLayoutManager()).getSpanCount());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_layout).isVisible());
        // The layout action switches the list away from the grid; the covers must still load after
        // the switch.
        toolbar.getMenu().performIdentifierAction(R.id.action_layout, 0);
        assertFalse(files.getLayoutManager() instanceof GridLayoutManager);
        TestLibrary.waitFor("the recent covers as a list", () -> files.getAdapter().getItemCount() == 2 && TestLibrary.coverShown(files, 0));

        // newest first; a cover opens the comic reader
        row(files, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicReaderActivity.class.getName(), started.getComponent().getClassName());
        // Alpha 2 was added last, so it is row 0.
        assertEquals("Alpha 2", started.getStringExtra("currentTitle"));
    }

    @Test
    public void latestBooksShowsAtMost48CoversOfTheLatestFeed() throws Exception {
        // Fifty one-page books, two more than the cap of 48 that is checked below.
        for (int i = 0; i < 50; i++) {
            TestLibrary.writeCbz(new File(library.folder, "Pile/Issue " + i + ".cbz"), 1);
        }
        BrowserCustomActivity activity = open(IntentConstants.latestBaseKey);
        RecyclerView files = activity.findViewById(R.id.browser_file_recycler_view);
        TestLibrary.waitFor("the latest covers", () -> files.getVisibility() == View.VISIBLE
                && files.getAdapter().getItemCount() > 0 && TestLibrary.coverShown(files, 0));
        assertEquals(48, files.getAdapter().getItemCount());
    }

    @Test
    public void latestBooksFromAServerThatCannotBeReachedOpenTheMainScreenDisconnected() {
        // Stopping the library first makes the server check fail.
        library.stop();
        BrowserCustomActivity activity = open(IntentConstants.latestBaseKey);
        // peek leaves the intent in place so that getNextStartedActivity can take it next.
        TestLibrary.waitFor("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isIntentDisconnected", false));
    }
}
