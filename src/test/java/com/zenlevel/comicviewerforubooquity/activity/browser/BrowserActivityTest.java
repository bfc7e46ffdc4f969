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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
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
    private ServerCredentials server;

    @Before
    public void startServer() throws Exception {
        library = TestLibrary.start();
        server = library.storeAsCurrent(RuntimeEnvironment.getApplication(), null, null);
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
        intent.putExtra(IntentConstants.browserBaseKey, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
    }

    private static RecyclerView folders(BrowserActivity activity) {
        return activity.findViewById(R.id.browser_folder_recycler_view);
    }

    private static RecyclerView files(BrowserActivity activity) {
        return activity.findViewById(R.id.browser_file_recycler_view);
    }

    private static View row(RecyclerView recycler, int position) {
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The titles of the shown rows, once the recycler is visible and laid out. */
    private static String titles(RecyclerView recycler, int id) {
        if (recycler.getVisibility() != View.VISIBLE) return null;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(recycler, i);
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
        RecyclerView path = activity.findViewById(R.id.browser_path_recyclerview);
        TestLibrary.waitFor("path " + expected, () -> expected.equals(titles(path, R.id.headerPathText)));
    }

    /** Waits for the file listing and returns the titles of its items. */
    private static void waitForFiles(BrowserActivity activity, String expected) {
        TestLibrary.waitFor("files " + expected, () -> {
            RecyclerView files = files(activity);
            if (files.getVisibility() != View.VISIBLE || row(files, 0) == null) return false;
            List<ComicItem> items = presenter(activity).getFolderList();
            StringBuilder titles = new StringBuilder();
            for (ComicItem item : items) titles.append(titles.length() > 0 ? ", " : "").append(item.getTitle());
            return expected.equals(titles.toString()) && files.getAdapter().getItemCount() == items.size();
        });
    }

    private static BrowserPresenter presenter(BrowserActivity activity) {
        try {
            java.lang.reflect.Field field = BrowserActivity.class.getDeclaredField("presenter");
            field.setAccessible(true);
            return (BrowserPresenter) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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
        TestLibrary.writeCbz(new File(library.folder, "Series A/Extra/Gamma.cbz"), 1);
        ActivityController<BrowserActivity> controller = browse();
        BrowserActivity activity = controller.get();
        waitForRows(activity, "Books, Series A, Series B");
        waitForPath(activity, "Folders");

        tapRow(activity, "Series A");
        waitForRows(activity, "Series A, Extra");
        waitForPath(activity, "Folders, Series A");
        tapRow(activity, "Extra");
        waitForFiles(activity, "Gamma");
        waitForPath(activity, "Folders, Series A, Extra");

        activity.onBackPressed();
        waitForRows(activity, "Series A, Extra");
        // a tap on the path header returns to that level
        row(activity.findViewById(R.id.browser_path_recyclerview), 0).performClick();
        waitForRows(activity, "Books, Series A, Series B");
        // back at the first level of "Folders" returns to the main screen
        activity.onBackPressed();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
