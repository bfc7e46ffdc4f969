/*
 * Tests the left and right drawers and the theme menu shared by the screens, with MainActivity as
 * the host and a TestLibrary stored as the current server without credentials. Each test starts
 * the main screen in @Before and waits until it has picked up the stored server, then taps drawer
 * items through their menus and reads the result from the shadow activity's started intents, the
 * latest dialog or toast, or default SharedPreferences. Several tests then set an AppConfig static
 * back to a default and start a fresh MainActivity, which proves the value came from the stored
 * settings and not from the static.
 */
package com.zenlevel.comicviewerforubooquity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenlevel.comicviewerforubooquity.AboutText;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.about.AboutActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser_custom.BrowserCustomActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The drawers and settings every screen shares (BaseActivity), on the main screen as host. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    /**
     * A new library per test; starting it also resets the app's static state.
     */
    private TestLibrary library;
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        library = TestLibrary.start();
        // Stored before the activity is built, because the main screen reads the current server
        // while it starts.
        library.storeAsCurrent(RuntimeEnvironment.getApplication(), null, null);
        main = startMainScreen(null);
    }

    @After
    public void stopServer() {
        library.stop();
    }

    /**
     * A null intent gives a plain launch; a tests passes the restart intent the app itself
     * started.
     */
    private MainActivity startMainScreen(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity.pendingServerUrl matching the library address shows that startup has read
        // the stored server; asserting before that could see a half-started screen.
        TestLibrary.waitFor("the stored server", () -> library.address().equals(MainActivity.pendingServerUrl));
        return activity;
    }

    /** Taps an item of a drawer; the activity posts the work, so the looper runs it. */
    private static void select(Activity activity, int drawerId, int itemId) {
        NavigationView drawer = activity.findViewById(drawerId);
        // performIdentifierAction runs the item's handler as a tap would, without having to open
        // the drawer.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        // The handler posts its work to the main looper, so the looper is idled before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent selectAndGetStarted(int itemId, Class<?> expected) {
        select(main, R.id.nav_view_left, itemId);
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls
        // within one test each see the next screen that was started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Switch drawerSwitch(Activity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view_right);
        // The on/off switch of a right-drawer item is the item's action view.
        return (Switch) drawer.getMenu().findItem(itemId).getActionView();
    }

    @Test
    public void drawerItemsStartTheirScreensWithTheCurrentServer() {
        Intent browse = selectAndGetStarted(R.id.nav_browse, BrowserActivity.class);
        // The browser receives the stored server's address and a flag saying it should start at
        // the base of the library.
        assertEquals(library.address(), browse.getStringExtra("currentIpAddress"));
        assertTrue(browse.getBooleanExtra(IntentConstants.browserBaseKey, false));

        Intent favorites = selectAndGetStarted(R.id.nav_favorites, BrowserCustomActivity.class);
        assertEquals(library.address(), favorites.getStringExtra("currentIpAddress"));
        assertTrue(favorites.getBooleanExtra(IntentConstants.favoriteBaseKey, false));

        // Read Now starts MainActivity again, carrying the current server's address.
        Intent readNow = selectAndGetStarted(R.id.nav_readnow, MainActivity.class);
        assertEquals(library.address(), readNow.getStringExtra("currentIpAddress"));

        // The About intent taken from the drawer is used to build the real screen, which must show
        // the version line and the shared description text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, selectAndGetStarted(R.id.nav_about, AboutActivity.class)).setup().get();
        assertEquals("App Version: 1.10.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(AboutText.appDescription, ((TextView) about.findViewById(R.id.about_description)).getText().toString());
    }

    @Test
    public void deleteCacheShowsTheSizeAndClearsTheCache() throws IOException {
        // 3,000,000 zero bytes placed in the cache folder give a known size to report.
        File download = new File(main.getCacheDir(), "Story.epub");
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(new byte[3000000]);
        }
        select(main, R.id.nav_view_left, R.id.nav_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The pattern accepts "3.0" and "3.00" to "3.09": 3,000,000 divided by 1,000,000 is 3.0,
        // while dividing by 1,048,576 would give 2.86 and fail.
        assertTrue(message, message.matches("Total Size: 3\\.0\\d? MB"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes and then reports through a toast, so the test waits for the toast
        // before checking the file.
        TestLibrary.waitFor("the deleted toast", () -> "Cache has successfully been deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(download.exists());
    }

    @Test
    public void rightDrawerSwitchesAreKeptAcrossARestart() {
        drawerSwitch(main, R.id.nav_wifi).performClick();
        drawerSwitch(main, R.id.nav_mark_finished).performClick();
        // The statics are cleared after the switches were turned on, so the restarted screen can
        // only show them on if it loaded them from stored settings.
        AppConfig.wifiOnly = false;
        AppConfig.markFinished = false;

        MainActivity restarted = startMainScreen(null);
        assertTrue(drawerSwitch(restarted, R.id.nav_wifi).isChecked());
        assertTrue(drawerSwitch(restarted, R.id.nav_mark_finished).isChecked());
        // The immersive switch was never touched and must stay off.
        assertFalse(drawerSwitch(restarted, R.id.nav_immersive_browser).isChecked());
        assertTrue(AppConfig.markFinished);

        // Wifi only: a mobile network does not count as online, a wifi network does.
        ConnectivityManager connectivity = (ConnectivityManager) restarted.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network (type TYPE_MOBILE, available, state CONNECTED); with the
        // stored wifi-only switch on, it must not count as online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(AppUtils.isOnlineMode(restarted));
        // The same network details with TYPE_WIFI do count as online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppUtils.isOnlineMode(restarted));
    }

    @Test
    public void themeFromTheOptionsMenuIsKeptAndRestartsTheScreen() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The options menu is built after setup returns, so the test waits until the light item
        // exists before using it.
        TestLibrary.waitFor("the options menu", () -> toolbar.getMenu().findItem(R.id.main_light_mode) != null);
        toolbar.getMenu().performIdentifierAction(R.id.main_light_mode, 0);
        // Picking the theme starts MainActivity again instead of restyling the open screen.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The light choice is stored as 0; the default -1 tells a missing value apart from a
        // stored one.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("Setting_ViewMode", -1));

        // The static is put back to 1, so reading 0 after the restart proves the value came from
        // the restart intent or the settings.
        AppConfig.viewMode = 1;
        MainActivity restarted = startMainScreen(restart);
        assertEquals(0, AppConfig.viewMode);
        // In the light theme the left drawer has a plain white background.
        assertEquals(Color.WHITE, ((ColorDrawable) restarted.findViewById(R.id.nav_view_left).getBackground()).getColor());
        Toolbar restartedToolbar = restarted.findViewById(R.id.toolbar);
        // The checked mark is set when the menu is built, which happens after setup, so this is
        // polled too.
        TestLibrary.waitFor("the light item checked", () -> restartedToolbar.getMenu().findItem(R.id.main_light_mode) != null
                && restartedToolbar.getMenu().findItem(R.id.main_light_mode).isChecked());
    }

    @Test
    public void orientationChoiceIsKept() {
        select(main, R.id.nav_view_left, R.id.nav_orientation);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the orientation list is the one stored as 1 and applied as user portrait.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("screenOrientation", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, main.getRequestedOrientation());

        // Clearing the static means the restarted screen must take the orientation from the stored
        // setting.
        AppConfig.screenOrientation = 0;
        MainActivity restarted = startMainScreen(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, restarted.getRequestedOrientation());
        select(restarted, R.id.nav_view_left, R.id.nav_orientation);
        // Reopening the dialog shows the stored choice already selected.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }
}
