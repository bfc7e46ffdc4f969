/*
 * Exercises BrowserActivity against a TestLibrary that needs a login: folder navigation and the
 * path header, bookmarking a folder in ItemDatabase, the cover grid and its stored layout, paging,
 * opening the two readers, returning to the same place and a server that cannot be reached. Each
 * test starts the browser with the extras the drawer's Browse item gives, then polls with
 * TestLibrary.waitFor until the recyclers show the expected titles, because the listing arrives
 * after setup returns and rows exist only once laid out. One helper reads the private presenter
 * field by reflection to compare its item list with what the adapter shows.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.reader_book.BookReaderActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private TestLibrary library;
    /**
     * The credentials written to settings; their fields are reused as the browser's intent extras
     * and in assertions.
     */
    private ServerCredentials server;

    @Before
    public void startServer() throws Exception {
        // The same user and password go to the server and to the stored entry, so requests from
        // the browser can log in.
        library = TestLibrary.start("reader", "secret");
        server = library.storeAsCurrent(RuntimeEnvironment.getApplication(), "reader", "secret");
    }

    @After
    public void stopServer() {
        library.stop();
    }

    /** Starts the browser with the extras the drawer's "Browse" item gives it. */
    private ActivityController<BrowserActivity> browse() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        intent.putExtra("currentNickName", server.getNickName());
        intent.putExtra("currentIpAddress", server.getIpAddress());
        intent.putExtra("currentUserName", server.getUserName());
        intent.putExtra("currentPassWord", server.getPassWord());
        intent.putExtra(IntentConstants.browserBaseKey, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume; the controller is returned
        // so tests can drive later lifecycle steps such as pause and destroy.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
    }

    private static RecyclerView folders(BrowserActivity activity) {
        return activity.findViewById(R.id.browser_folder_recycler_view);
    }

    private static RecyclerView files(BrowserActivity activity) {
        return activity.findViewById(R.id.browser_file_recycler_view);
    }

    private static View row(RecyclerView recycler, int position) {
        // Null for a position without a laid-out view holder, for example before the first layout.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The titles of the shown rows, once the recycler is visible and laid out. */
    private static String titles(RecyclerView recycler, int id) {
        // Null means the list is not ready yet and keeps waitFor polling; an adapter with no items
        // instead gives an empty string.
        if (recycler.getVisibility() != View.VISIBLE) return null;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(recycler, i);
            // One row not yet laid out aborts the whole string, so a partly drawn list never
            // matches.
            if (row == null) return null;
            if (i > 0) titles.append(", ");
            titles.append(((TextView) row.findViewById(id)).getText());
        }
        return titles.toString();
    }

    private static void waitForRows(BrowserActivity activity, String expected) {
        TestLibrary.waitFor("rows " + expected, () -> expected.equals(titles(folders(activity), R.id.textTitle)));
    }

    private static void waitForPath(BrowserActivity activity, String expected) {
        // The path header is a recycler of its own whose rows are the levels from the root down to
        // the current folder.
        RecyclerView path = activity.findViewById(R.id.browser_path_recyclerview);
        TestLibrary.waitFor("path " + expected, () -> expected.equals(titles(path, R.id.headerPathText)));
    }

    /** Waits for the file listing and returns the titles of its items. */
    private static void waitForFiles(BrowserActivity activity, String expected) {
        TestLibrary.waitFor("files " + expected, () -> {
            RecyclerView files = files(activity);
            // The first file row must be laid out before the titles are compared.
            if (files.getVisibility() != View.VISIBLE || row(files, 0) == null) return false;
            // Titles come from the presenter's list; the adapter count must equal its size too, so
            // the views have caught up with the data.
            List<ComicItem> items = presenter(activity).getFolderList();
            StringBuilder titles = new StringBuilder();
            for (ComicItem item : items) titles.append(titles.length() > 0 ? ", " : "").append(item.getTitle());
            return expected.equals(titles.toString()) && files.getAdapter().getItemCount() == items.size();
        });
    }

    private static BrowserPresenter presenter(BrowserActivity activity) {
        try {
            // Depends on the private field being named "presenter"; a rename shows up here as an
            // AssertionError.
            java.lang.reflect.Field field = BrowserActivity.class.getDeclaredField("presenter");
            field.setAccessible(true);
            return (BrowserPresenter) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the first folder row whose title matches exactly and clicks it; with no match the test
     * fails with the missing title.
     */
    private static void tapRow(BrowserActivity activity, String title) {
        RecyclerView recycler = folders(activity);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(recycler, i);
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void opensFoldersAndNavigatesTwoLevelsAndBack() throws Exception {
        // Written after the server started, which adds a subfolder to Series A so navigation can
        // go two levels down.
        TestLibrary.writeCbz(new File(library.folder, "Series A/Extra/Gamma.cbz"), 1);
        ActivityController<BrowserActivity> controller = browse();
        BrowserActivity activity = controller.get();
        waitForRows(activity, "Books, Series A, Series B");
        waitForPath(activity, "Folders");

        tapRow(activity, "Series A");
        // At the Series A level the folder list shows an entry titled "Series A" before the
        // subfolder "Extra".
        waitForRows(activity, "Series A, Extra");
        waitForPath(activity, "Folders, Series A");
        tapRow(activity, "Extra");
        // Extra holds only a file, so the file listing appears instead of folder rows.
        waitForFiles(activity, "Gamma");
        waitForPath(activity, "Folders, Series A, Extra");

        // Back goes up a single level, to the Series A rows.
        activity.onBackPressed();
        waitForRows(activity, "Series A, Extra");
        // a tap on the path header returns to that level
        row(activity.findViewById(R.id.browser_path_recyclerview), 0).performClick();
        waitForRows(activity, "Books, Series A, Series B");
        // back at the first level of "Folders" returns to the main screen
        activity.onBackPressed();
        // At the root of Folders, back starts MainActivity instead of closing the browser
        // silently.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    private static ItemDatabase database() {
        return ItemDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void starBookmarksAFolderForThisServer() {
        BrowserActivity activity = browse().get();
        waitForRows(activity, "Books, Series A, Series B");
        // Rows are in name order, so position 2 is "Series B".
        View star = row(folders(activity), 2).findViewById(R.id.browser_item_star_layout);

        star.performClick();
        // The database is read straight after the tap, so the bookmark must be stored
        // synchronously.
        List<ComicItem> favorites = database().getFavoriteItems();
        assertEquals(1, favorites.size());
        assertEquals("Series B", favorites.get(0).getTitle());
        // The bookmark records which server it belongs to, by address.
        assertEquals(server.getIpAddress(), favorites.get(0).getServer());
        // Position 2 of the presenter's item list is the same folder as row 2.
        assertTrue(presenter(activity).isBookmarked(presenter(activity).getItemList().get(2)));

        // A second tap on the star removes the bookmark again.
        star.performClick();
        assertTrue(database().getFavoriteItems().isEmpty());
        assertFalse(presenter(activity).isBookmarked(presenter(activity).getItemList().get(2)));
    }

    private static Toolbar toolbar(BrowserActivity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void fileListingShowsCoversInAGridAndKeepsTheToggledLayout() {
        ActivityController<BrowserActivity> controller = browse();
        BrowserActivity activity = controller.get();
        waitForRows(activity, "Books, Series A, Series B");
        tapRow(activity, "Series A");
        waitForFiles(activity, "Alpha 1, Alpha 2");
        RecyclerView files = files(activity);
        // With layoutMode 0 from the reset, the file listing is a grid of three columns.
        assertEquals(3, ((GridLayoutManager) files.getLayoutManager()).getSpanCount());
        // Covers are loaded from the server in the background, so the test polls until both show
        // the loaded image.
        TestLibrary.waitFor("the covers", () -> TestLibrary.coverShown(files, 0) && TestLibrary.coverShown(files, 1));

        assertTrue(toolbar(activity).getMenu().findItem(R.id.action_layout).isVisible());
        // The layout toggle swaps the grid for a single-column list at once.
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_layout, 0);
        assertFalse(files.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(files.getLayoutManager() instanceof LinearLayoutManager);
        TestLibrary.waitFor("the covers as a list", () -> TestLibrary.coverShown(files, 0));

        // Destroying the activity lets the toggled layout be stored before the static is set back
        // below.
        controller.pause().stop().destroy();
        AppConfig.layoutMode = 0;
        // 1 is the stored value for the list layout; the default 0 would mean the grid.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("browserLayout", 0));
        BrowserActivity again = browse().get();
        waitForRows(again, "Books, Series A, Series B");
        tapRow(again, "Series A");
        waitForFiles(again, "Alpha 1, Alpha 2");
        assertFalse(files(again).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void previousAndNextButtonsPageThroughALongListing() {
        // One item per page, so the two files of Series A take two pages.
        library.server.setPageSize(1);
        BrowserActivity activity = browse().get();
        waitForRows(activity, "Books, Series A, Series B");
        tapRow(activity, "Series A");
        waitForFiles(activity, "Alpha 1");
        Button previous = activity.findViewById(R.id.buttonPrevious);
        Button next = activity.findViewById(R.id.buttonNext);
        // Next becomes clickable once the first page has loaded and a second one exists.
        TestLibrary.waitFor("the next button", next::isClickable);
        assertFalse(previous.isClickable());

        next.performClick();
        waitForFiles(activity, "Alpha 2");
        TestLibrary.waitFor("the previous button", previous::isClickable);
        // On the last page next is not clickable, and previous is.
        assertFalse(next.isClickable());

        previous.performClick();
        waitForFiles(activity, "Alpha 1");
        TestLibrary.waitFor("the next button again", next::isClickable);
    }

    @Test
    public void tappingAComicOpensTheComicReaderAndABookTheBookReader() {
        BrowserActivity activity = browse().get();
        waitForRows(activity, "Books, Series A, Series B");
        tapRow(activity, "Series B");
        waitForFiles(activity, "Beta");
        row(files(activity), 0).performClick();
        // A comic starts the comic reader straight away, with its title as an extra.
        Intent comic = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicReaderActivity.class.getName(), comic.getComponent().getClassName());
        assertEquals("Beta", comic.getStringExtra("currentTitle"));

        // Back from the file listing of Series B returns to the top-level folder rows.
        activity.onBackPressed();
        waitForRows(activity, "Books, Series A, Series B");
        tapRow(activity, "Books");
        waitForFiles(activity, "Story");
        row(files(activity), 0).performClick();
        // A book first shows a dialog; the reader is started only after that work completes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        TestLibrary.waitFor("the book reader", () -> {
            // peek leaves the intent queued, so getNextStartedActivity below still finds it.
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(BookReaderActivity.class.getName());
        });
        // The dialog is closed by the time the reader has been started.
        assertFalse(progress.isShowing());
        assertEquals("Story", shadowOf(activity).getNextStartedActivity().getStringExtra("currentTitle"));
    }

    @Test
    public void comingBackOrStartedAgainItReturnsToTheSamePlace() {
        ActivityController<BrowserActivity> controller = browse();
        BrowserActivity activity = controller.get();
        waitForRows(activity, "Books, Series A, Series B");
        tapRow(activity, "Series B");
        waitForFiles(activity, "Beta");
        // back from a reader
        controller.pause().stop().restart().start().resume();
        waitForFiles(activity, "Beta");
        waitForPath(activity, "Folders, Series B");
        controller.pause().stop().destroy();

        // as the settings relaunch it: no extras
        BrowserActivity again = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)).setup().get();
        waitForFiles(again, "Beta");
        waitForPath(again, "Folders, Series B");
        // Back from the restored place goes up to the top-level folders.
        again.onBackPressed();
        waitForRows(again, "Books, Series A, Series B");
    }

    @Test
    public void openedWithAnItemItShowsThatItemsListing() {
        // A hand-built folder item holding the Series A link with displayFiles=true and the
        // server's address.
        ComicItem folder = new ComicItem(7, "Series A", null, "2 files", null, "folders/Series%20A/?displayFiles=true",
                null, null, null, null, null, 0, 0, server.getIpAddress());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        intent.putExtra(IntentConstants.browserPageKey, folder);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        waitForFiles(activity, "Alpha 1, Alpha 2");
        // The path starts at the given item instead of at "Folders".
        waitForPath(activity, "Series A");
    }

    @Test
    public void aServerThatCannotBeReachedOpensTheMainScreenDisconnected() {
        // Stopping the server first makes the browser's first request fail.
        library.stop();
        BrowserActivity activity = browse().get();
        // peek waits for a start without taking it off the queue.
        TestLibrary.waitFor("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The main screen is told it is disconnected and is handed the server's address.
        assertTrue(started.getBooleanExtra("isIntentDisconnected", false));
        assertEquals(server.getIpAddress(), started.getStringExtra("currentIpAddress"));
    }
}
