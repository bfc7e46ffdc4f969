/*
 * Drives the whole path of opening Story.epub: a BrowserActivity showing the "Books" folder of the
 * test library is tapped, the download lands in the app's cache, and the reader intent it sends is
 * then started as BookReaderActivity. Each test starts the library before it and stops it after,
 * and `openStoryFromBrowser` is the shared route from folder to reader intent. The third test
 * calls DownloadTask directly with a cache folder that does not exist and with a server that
 * breaks off mid-response, and checks that neither leaves a file behind.
 */
package com.zenlevel.comicviewerforubooquity.activity.reader_book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.download.DownloadTask;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Story.epub is opened from the browser's file grid of "Books": it is downloaded into the app's
 * cache before the book reader starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BookReaderActivityTest {

    /**
     * Local server holding the test files; `library.folder` is the directory it serves from.
     */
    private TestLibrary library;
    private Context context;
    private File cached;

    @Before
    public void startServer() throws Exception {
        library = TestLibrary.start();
        context = RuntimeEnvironment.getApplication();
        // Registers the running library with the app so that the browser and reader reach it; both
        // nulls are passed as they are.
        library.storeAsCurrent(context, null, null);
        // Where a download of Story.epub is expected to end up: the cache root, under the file's
        // own name.
        cached = new File(context.getCacheDir(), "Story.epub");
    }

    @After
    public void stopServer() {
        library.stop();
    }

    @Test
    public void epubIsDownloadedToTheCacheThenShownAndKeptInRecentlyViewed() throws Exception {
        Intent open = openStoryFromBrowser();
        // The cached copy must match the server's file byte for byte, not just exist.
        assertArrayEquals(Files.readAllBytes(new File(library.folder, "Books/Story.epub").toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals(BookReaderActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<BookReaderActivity> controller = Robolectric.buildActivity(BookReaderActivity.class, open).setup();
        TextView title = controller.get().findViewById(R.id.book_reader_title);
        // Polled rather than read once, because the title may be filled in after setup; it shows
        // "Story" while the file field below shows the full name "Story.epub".
        TestLibrary.waitFor("the title", () -> "Story".equals(title.getText().toString()));
        assertEquals("Story.epub", ((TextView) controller.get().findViewById(R.id.book_reader_file)).getText().toString());
        // The recently viewed list is read only after the reader has been paused and stopped.
        controller.pause().stop();

        List<ComicItem> recent = ItemDatabase.getInstance(context).getRecentItems();
        assertEquals(1, recent.size());
        assertEquals("Story", recent.get(0).getTitle());
        // The stored entry links to the same place the reader intent carried, so reopening it
        // reaches the same book.
        assertEquals(open.getStringExtra("currentLinkPse"), recent.get(0).getLinkPse());
    }

    @Test
    public void bookCompleteInTheCacheIsNotDownloadedAgain() throws Exception {
        // A cache file of the server file's length but holding only zero bytes; had it been
        // fetched again, its contents would have been replaced by the server's.
        byte[] kept = new byte[(int) new File(library.folder, "Books/Story.epub").length()];
        Files.write(cached.toPath(), kept);
        openStoryFromBrowser();
        assertArrayEquals(kept, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aDownloadThatCannotBeSavedOrIsCutOffGivesNoFile() throws Exception {
        ServerCredentials server = new ServerCredentials("Home", library.address(), null, null);
        String missingFolder = new File(context.getCacheDir(), "missing").getPath();
        // The target folder does not exist, so the file cannot be written; `get()` waits for the
        // task and its result must be null.
        assertNull(new DownloadTask(context, server) { }.execute(library.address() + "file/Books/Story.epub", missingFolder).get());

        // a server whose connection drops in the middle of the book
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Answers one connection: it reads the request headers up to the blank line, then
            // sends a chunked 200 whose first chunk announces far more bytes than the few that
            // follow, and closes.
            new Thread(() -> {
                try (Socket socket = dropping.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\nOnce upon".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // The file name in this URL is Story.epub, so a partial download would land exactly on
            // `cached`.
            String book = "http://127.0.0.1:" + dropping.getLocalPort() + "/Story.epub";
            assertNull(new DownloadTask(context, server) { }.execute(book, context.getCacheDir().getPath()).get());
        }
        // Neither failed download may leave a file, partial or empty, in the cache.
        assertFalse(cached.exists());
    }

    /** Taps Story in the browser's file grid and returns the reader intent sent after the download. */
    private Intent openStoryFromBrowser() {
        // Points the browser at the Books folder listing with files shown, on the test library's
        // address.
        ComicItem books = new ComicItem(0, "Books", null, null, null, "folders/Books/?displayFiles=true",
                null, "all?groupByFolder=true", null, null, null, 0, 0, library.address());
        Intent browse = new Intent(context, BrowserActivity.class).putExtra(IntentConstants.browserPageKey, books);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup().get();
        RecyclerView files = browser.findViewById(R.id.browser_file_recycler_view);
        // Books holds one file, so the single child is Story.epub.
        TestLibrary.waitFor("the files of Books", () -> files.getChildCount() == 1);
        files.getChildAt(0).performClick();
        // `peekNextStartedActivity` checks without consuming; the intent is taken off the queue
        // only on the next line, once the download has finished.
        TestLibrary.waitFor("the download", () -> shadowOf(browser).peekNextStartedActivity() != null);
        return shadowOf(browser).getNextStartedActivity();
    }
}
