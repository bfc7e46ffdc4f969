/*
 * Robolectric tests for MainActivity that cover the welcome view, the changelog dialog, the add,
 * select, edit and remove flow of the server dialogs, and the latest and recent lists. They also
 * cover the connection error snackbar and its retry, cancelling a load, the HTTPS lock and what a
 * recent item does when clicked. Server entries live in the default SharedPreferences under
 * "Server1_*" keys indexed by position, and the active one under "current1*" keys. Tests either
 * write these keys through store() or go through the dialogs, then start the activity and poll
 * with TestLibrary.waitFor or idle the main looper. Background loads run on AsyncTask's serial
 * executor, which @After drains so that late answers do not reach the next test.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenlevel.comicviewerforubooquity.AboutText;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser_custom.BrowserCustomActivity;
import com.zenlevel.comicviewerforubooquity.activity.reader_comic.ComicReaderActivity;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ubooquity.UbooquityServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestLibrary library;
    private final List<UbooquityServer> moreServers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Started without credentials, unlike the login test, which restarts it with a user and
        // password.
        library = TestLibrary.start();
    }

    @After
    public void stopServer() throws Exception {
        library.stop();
        for (UbooquityServer server : moreServers) server.stop();
        // the answers of tasks still queued are handled here, not in the next test
        for (int i = 0; i < 2; i++) {
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker completes only
            // after every task queued before it. Idling the main looper then delivers their
            // results. The second pass covers work that the first pass's results queue in turn,
            // and the await is capped at 40 seconds.
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            queued.await(40, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsOnTheWelcomeViewAndShowsTheChangelogOncePerVersion() {
        MainActivity activity = start();
        // The welcome view is filled in asynchronously, so the test waits for the version text to
        // exist.
        TestLibrary.waitFor("the welcome view", () -> activity.findViewById(R.id.textAboutVersion) != null);

        View welcome = activity.findViewById(R.id.main_layout_welcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals("App Version: 1.10.0", ((TextView) activity.findViewById(R.id.textAboutVersion)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textAboutBuildDate)).getText().toString().startsWith("Build Date: "));
        assertEquals(AboutText.appDescription, ((TextView) activity.findViewById(R.id.textAboutInfo)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textAboutDisclaimer)).getText().toString().contains("independent third party"));

        // ShadowDialog keeps every dialog shown during the test. A count still at 1 after a second
        // start shows the changelog was not shown again for the same version.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ChangeLogRecyclerView.class) != null);
        start();
        assertEquals("no changelog on the second start", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void fabAddsServersAndTheSelectorLoadsEditsAndRemovesThem() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog add = latestDialog();
        EditText address = add.findViewById(R.id.editServer);
        TextView httpCheck = add.findViewById(R.id.textHttpCheck);
        TextView comicsCheck = add.findViewById(R.id.textIpCheckComics);
        TextView booksCheck = add.findViewById(R.id.textIpCheckBooks);

        // An empty address is rejected with a toast and the dialog stays open.
        clickButton(add, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.server_address_is_required);
        address.setText("127.0.0.1");
        assertTrue(httpCheck.getText().toString().contains("DOES NOT contain \"http://\""));
        assertTrue(comicsCheck.getText().toString().contains("DOES NOT contain \"/opds-comics/\""));
        address.setText(library.address());
        assertTrue(httpCheck.getText().toString().endsWith("\u2713"));
        assertTrue(comicsCheck.getText().toString().endsWith("\u2713"));
        // The books check stays hidden for a comics address.
        assertEquals(View.GONE, booksCheck.getVisibility());
        ((EditText) add.findViewById(R.id.editUser)).setText("u");
        clickButton(add, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.include_credentials);
        ((EditText) add.findViewById(R.id.editUser)).setText("");
        ((EditText) add.findViewById(R.id.editPassword)).setText("p");
        clickButton(add, AlertDialog.BUTTON_POSITIVE);
        assertToast(R.string.include_credentials);
        assertTrue(add.isShowing());

        ((EditText) add.findViewById(R.id.editPassword)).setText("");
        ((EditText) add.findViewById(R.id.editNickname)).setText("Home");
        // With neither credential and a nickname given, the server is saved and the dialog closes.
        clickButton(add, AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isShowing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The count is stored separately, and each entry's fields carry its index as a suffix,
        // here 0.
        assertEquals(1, prefs.getInt("Server1_size", 0));
        assertEquals("Home", prefs.getString("Server1_nickname0", null));
        assertEquals(library.address(), prefs.getString("Server1_ipaddress0", null));
        assertEquals("the only server is loaded at once", library.address(), prefs.getString("current1IpAddress", null));
        // Being the only server, it loads straight away, so its latest comics must appear.
        waitForLatest(activity);

        // a second server without a nickname, added from the selector: listed by its address
        String second = startMoreServer();
        activity.findViewById(R.id.fab).performClick();
        // Once a server exists, the fab opens the selector instead, and its positive button opens
        // the add dialog.
        AlertDialog selector = latestDialog();
        assertEquals(List.of("Home"), rows(selector));
        clickButton(selector, AlertDialog.BUTTON_POSITIVE);
        add = latestDialog();
        ((EditText) add.findViewById(R.id.editServer)).setText(second);
        clickButton(add, AlertDialog.BUTTON_POSITIVE);
        selector = latestDialog();
        // A server with no nickname is listed by its address; the new entry is row 0, above Home.
        assertEquals(List.of(second, "Home"), rows(selector));
        // Clicking a row makes that server active.
        shadowOf(selector.getListView()).performItemClick(0);
        assertEquals(second, prefs.getString("current1IpAddress", null));
        waitForLatest(activity);

        // a restart keeps the list and the active server, and loads it
        MainActivity restarted = start();
        waitForLatest(restarted);
        restarted.findViewById(R.id.fab).performClick();
        selector = latestDialog();
        assertEquals(List.of(second, "Home"), rows(selector));
        // The active server is the checked row.
        assertEquals(0, selector.getListView().getCheckedItemPosition());

        // long press edits in place; removing the active server clears it
        AlertDialog edit = longPress(selector, 1);
        assertEquals(library.address(), ((EditText) edit.findViewById(R.id.editServer)).getText().toString());
        ((EditText) edit.findViewById(R.id.editNickname)).setText("Home 2");
        clickButton(edit, AlertDialog.BUTTON_POSITIVE);
        selector = latestDialog();
        assertEquals(List.of(second, "Home 2"), rows(selector));
        edit = longPress(selector, 0);
        // The neutral button removes the server being edited; row 0 is the active one, so the
        // active keys are cleared as well.
        clickButton(edit, AlertDialog.BUTTON_NEUTRAL);
        assertToast(R.string.active_server_removed);
        assertNull(prefs.getString("current1IpAddress", null));
        assertEquals(List.of("Home 2"), rows(latestDialog()));
        assertEquals(1, prefs.getInt("Server1_size", 0));
    }

    @Test
    public void loadingAServerShowsAtMost48LatestComicsAndOnlyItsOwnRecentItems() throws Exception {
        // Fifty new books, so the cap of 48 latest comics is reached.
        for (int i = 0; i < 50; i++) TestLibrary.writeCbz(new File(library.folder, "New/Issue " + i + ".cbz"), 1);
        ItemDatabase database = ItemDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.addRecentItem(alpha(library.address()));
        // Port 1 is stored as another server's address, so this item must not count as recent for
        // the loaded server.
        database.addRecentItem(alpha("http://127.0.0.1:1/opds-comics/"));
        store(library.address(), null, null);

        MainActivity activity = start();
        waitForLatest(activity);
        assertEquals(48, ((RecyclerView) activity.findViewById(R.id.latest_rv)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recent_rv)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_recent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_latest).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout_welcome).getVisibility());
    }

    @Test
    public void failedCheckShowsTheErrorViewAndARedSnackbarWhoseRetryReconnects() throws Exception {
        store(library.address(), null, null);
        // The port is kept so that a new server can take it again and let Retry reach the same
        // address.
        int port = library.server.getPort();
        library.stop();

        MainActivity activity = start();
        View snackbar = waitForSnackbar(activity);
        assertEquals("Failed To Establish Connection!", snackbarText(snackbar));
        // A connection failure paints the snackbar background plain red.
        assertEquals(Color.RED, ((ColorDrawable) snackbar.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout_error).getVisibility());
        TextView retry = snackbar.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());

        // A fresh server on the same port and folder lets Retry succeed.
        UbooquityServer again = new UbooquityServer(library.folder, port);
        again.start();
        moreServers.add(again);
        retry.performClick();
        waitForLatest(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout_error).getVisibility());
    }

    @Test
    public void refusedLoginShowsTheServersStatusMessage() throws Exception {
        library.stop();
        // The library is restarted with a user and password, and the stored password does not
        // match it.
        library = TestLibrary.start("u", "p");
        store(library.address(), "u", "wrong");

        MainActivity activity = start();
        // The snackbar shows the status message the server answered with.
        assertEquals("Unauthorized", snackbarText(waitForSnackbar(activity)));
    }

    @Test
    public void fabCancelsALoadInProgress() throws Exception {
        MainActivity activity;
        // a server that takes the request and never answers keeps the load in progress
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            store("http://127.0.0.1:" + silent.getLocalPort() + "/opds-comics/", null, null);
            activity = start();
            activity.findViewById(R.id.fab).performClick();
        }
        TestLibrary.waitFor("the first load to end", () -> activity.findViewById(R.id.main_layout_error).isShown());

        // Cancelling restarts MainActivity through an intent; building it from that intent shows
        // what the new instance reports.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Connection attempt was cancelled!", snackbarText(waitForSnackbar(restarted)));
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.main_layout_error).getVisibility());
    }

    @Test
    public void anHttpsServerShowsTheLockWhoseDialogShowsTheAddress() throws Exception {
        SSLContext ssl = selfSignedContext();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The self-signed context serves TLS for this server.
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // the check is answered once the menu exists, as on a device where the check takes longer
        CountDownLatch menuCreated = new CountDownLatch(1);
        https.createContext("/", exchange -> {
            try {
                // Holding the answer until the test releases the latch makes the lock appear only
                // after the menu exists; the wait is capped at 10 seconds.
                menuCreated.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // An empty Atom feed is enough for the check to count as connected.
            byte[] feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        https.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection's default factory is static, so it is replaced here to trust the
        // self-signed key and restored in finally to keep other tests unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            String address = "https://127.0.0.1:" + https.getAddress().getPort() + "/opds-comics/";
            store(address, null, null);
            MainActivity activity = start();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // First wait for the menu item to exist, then release the server, then wait for the
            // lock to turn visible.
            TestLibrary.waitFor("the menu", () -> menu.findItem(R.id.action_https) != null);
            menuCreated.countDown();
            TestLibrary.waitFor("the lock", () -> menu.findItem(R.id.action_https).isVisible());

            shadowOf(activity).clickMenuItem(R.id.action_https);
            // The lock's dialog names the server address.
            assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains(address));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            https.stop(0);
        }
    }

    @Test
    public void recentItemOpensTheReaderAndItsSeriesAndIsDeletedWithUndo() throws Exception {
        ComicItem alpha = alpha(library.address());
        ItemDatabase.getInstance(RuntimeEnvironment.getApplication()).addRecentItem(alpha);
        store(library.address(), null, null);
        MainActivity activity = start();
        waitForLatest(activity);
        RecyclerView recent = activity.findViewById(R.id.recent_rv);
        TestLibrary.waitFor("the recent item", () -> recent.findViewHolderForAdapterPosition(0) != null);
        View item = recent.findViewHolderForAdapterPosition(0).itemView;

        // The cover opens the reader with the item's links, its page 1 and its server address as
        // extras.
        item.findViewById(R.id.recent_item_image_view).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(alpha.getLinkAcquisition(), reader.getStringExtra("currentLinkAcquisition"));
        assertEquals(alpha.getLinkPse(), reader.getStringExtra("currentLinkPse"));
        assertEquals(1, reader.getIntExtra("currentCurrentPage", -1));
        assertEquals(library.address(), reader.getStringExtra("currentIpAddress"));

        // "Open series" starts the browser on a page item whose subsection is the book's folder
        // link.
        item.findViewById(R.id.recent_item_open_series_text).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(alpha.getLinkXmlPath(), ((ComicItem) browser.getSerializableExtra(IntentConstants.browserPageKey)).getLinkSubsection());

        // Both "more" links start the custom browser with the matching mode extra.
        activity.findViewById(R.id.textRecentMore).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(IntentConstants.recentBaseKey, false));
        withText(activity.findViewById(R.id.main_layout_latest), activity.getString(R.string.more)).performClick();
        Intent latestMore = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserCustomActivity.class.getName(), latestMore.getComponent().getClassName());
        assertTrue(latestMore.getBooleanExtra(IntentConstants.latestBaseKey, false));

        // The first ImageButton in each section opens an info dialog titled after that section.
        find(activity.findViewById(R.id.main_layout_recent), ImageButton.class).performClick();
        assertEquals(activity.getString(R.string.recently_viewed), dialogTitle(latestDialog()));
        find(activity.findViewById(R.id.main_layout_latest), ImageButton.class).performClick();
        assertEquals(activity.getString(R.string.latest_comics), dialogTitle(latestDialog()));

        // A long press on the cover asks for a delete confirmation, and it must not start the
        // reader as well.
        longPress(item.findViewById(R.id.recent_item_image_view));
        assertNull("a long press does not open the reader as well", shadowOf(activity).getNextStartedActivity());
        clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // After deletion the list is empty and the empty text is shown.
        assertEquals(0, recent.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textRecentEmpty).getVisibility());
        View snackbar = waitForSnackbar(activity);
        assertEquals("Deleted: Alpha 1", snackbarText(snackbar));
        // Undo puts the item back both in the list and in the database.
        snackbar.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals(1, ItemDatabase.getInstance(activity).getRecentItems().size());
    }

    @Test
    public void aDatabaseUpgradeRecreatesItsThreeTables() {
        ItemDatabase database = ItemDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.addRecentItem(alpha(library.address()));
        database.addFavoriteItem(alpha(library.address()));
        // Calling onUpgrade directly from version 1 to 2 must empty the recent, favorite and
        // finished tables and leave them usable.
        database.onUpgrade(database.getWritableDatabase(), 1, 2);
        assertTrue(database.getRecentItems().isEmpty());
        assertTrue(database.getFavoriteItems().isEmpty());
        assertTrue(database.getFinishedItems().isEmpty());
        database.addRecentItem(alpha(library.address()));
        assertEquals(1, database.getRecentItems().size());
    }

    // ---- helpers ----

    /** Alpha 1 of the test library as Recently viewed keeps it: on page 1 of 3, from its folder. */
    private static ComicItem alpha(String server) {
        return new ComicItem(1, "Alpha 1", "Series A", "CBZ", "file/Series%20A/Alpha%201.cbz", null,
                "thumbnail/Series%20A/Alpha%201.cbz", "folders/Series%20A/?displayFiles=true", null, null,
                "pse/Series%20A/Alpha%201.cbz?page={pageNumber}&width={maxWidth}", 1, 3, server);
    }

    /** Stores the server as the only one and the active one, as adding it in the app does. */
    private static void store(String address, String user, String password) {
        // Writes the same keys the add dialog writes; commit() stores them at once, so they are
        // present before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("Server1_size", 1).putString("Server1_nickname0", "Home").putString("Server1_ipaddress0", address)
                .putString("Server1_username0", user).putString("Server1_password0", password)
                .putString("current1NickName", "Home").putString("current1IpAddress", address)
                .putString("current1UserName", user).putString("current1PassWord", password).commit();
    }

    private static View waitForSnackbar(MainActivity activity) {
        // A one-element array lets the lambda hand back the view it found.
        View[] snackbar = new View[1];
        TestLibrary.waitFor("the snackbar", () -> {
            TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            // The snackbar's root view is taken as the grandparent of its text view.
            snackbar[0] = text == null ? null : (View) text.getParent().getParent();
            return text != null;
        });
        return snackbar[0];
    }

    private static String snackbarText(View snackbar) {
        return ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static String dialogTitle(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view has that text.
        return found.get(0);
    }

    private static SSLContext selfSignedContext() throws Exception {
        File keys = new File(Files.createTempDirectory("https").toFile(), "keys.p12");
        char[] secret = "secret".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit code means no keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, secret);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, secret);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore feeds both the key and the trust managers, so a client using this
        // context trusts the server's own certificate.
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return ssl;
    }

    private static MainActivity start() {
        // Each call builds a new instance with no intent, as a normal launch would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String startMoreServer() throws Exception {
        // Port 0 picks a free port; the server is kept in moreServers so @After stops it.
        UbooquityServer server = new UbooquityServer(library.folder, 0);
        server.start();
        moreServers.add(server);
        return server.getOpdsAddress();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog that a click has queued actually show.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the click's queued handlers before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog longPress(AlertDialog selector, int row) {
        ListView list = selector.getListView();
        // Calls the long-click listener directly with a null view, passing the row both as
        // position and as id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        return latestDialog();
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling for twice the long-press timeout lets the pending long-press callback fire before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(AlertDialog selector) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < selector.getListView().getAdapter().getCount(); i++) {
            // Rows are read as the adapter items' toString(), which is how the selector labels
            // them.
            rows.add(selector.getListView().getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void assertToast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void waitForLatest(MainActivity activity) {
        RecyclerView latest = activity.findViewById(R.id.latest_rv);
        // The latest list has no adapter until the first load finishes, so that case is checked
        // first.
        TestLibrary.waitFor("Latest comics", () -> latest.getAdapter() != null && latest.getAdapter().getItemCount() > 0);
    }

    /**
     * Searches depth-first, including the root itself, and returns the first view of the type, or
     * null if none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
