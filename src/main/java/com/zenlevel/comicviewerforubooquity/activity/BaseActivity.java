/*
 * Shared base for the app's screens: it applies the saved theme and screen orientation, builds the
 * toolbar and the two navigation drawers, and routes drawer picks to other activities. Settings
 * travel through SharedPreferences and the static fields of AppConfig: loaders copy stored values
 * into AppConfig, and drawer switches and dialogs write changes back to both. setTheme only
 * affects views inflated after it, so applyTheme belongs before the content view is set, while
 * setupToolbar looks views up by id and so needs that layout in place. Server details given to
 * setCredentials are forwarded as intent extras when the drawer opens another screen, and are
 * shown by showHttpsInfo.
 */
package com.zenlevel.comicviewerforubooquity.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.activity.about.AboutActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser.BrowserActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser_custom.BrowserCustomActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.webview.WebViewActivity;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

/**
 * Both drawers send their item taps to onNavigationItemSelected once setupToolbar has registered
 * this activity as their listener.
 */
public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnCreateContextMenuListener {

    /**
     * Filled in by BaseActivity_ViewBinding; it stays null until binding runs, which is why
     * closeDrawer checks it.
     */
    @BindView(R.id.drawer_layout) DrawerLayout drawer;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Private copy made by setCredentials; while it is null, attachCredentials adds no extras.
     */
    private ServerCredentials credentials;

    /**
     * Requires that setupToolbar has already placed a Switch as the action view on each of the
     * three items, because the casts below read them back. Each switch follows one pattern: load
     * the stored flag into AppConfig, attach a click listener that updates AppConfig and the
     * stored flag, then set the checked state to match.
     */
    private void setupNavigationSwitches(NavigationView navigationView) {
        final Switch wifiSwitch = (Switch) navigationView.getMenu().findItem(R.id.nav_wifi).getActionView();
        final Switch immersiveSwitch = (Switch) navigationView.getMenu().findItem(R.id.nav_immersive_browser).getActionView();
        final Switch finishedSwitch = (Switch) navigationView.getMenu().findItem(R.id.nav_mark_finished).getActionView();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        // A missing key counts as false, so all three settings start off when nothing has been
        // saved.
        AppConfig.wifiOnly = preferences.getBoolean("Setting_wifi", false);
        wifiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled by the time onClick runs, so isChecked gives the
                // new state.
                if (wifiSwitch.isChecked()) AppConfig.wifiOnly = true;
                else if (!wifiSwitch.isChecked()) AppConfig.wifiOnly = false;

                // apply writes in the background, but AppConfig already holds the new value for
                // any code that reads it in the meantime.
                editor.putBoolean("Setting_wifi", AppConfig.wifiOnly);
                editor.apply();
            }
        });

        // setChecked does not fire an OnClickListener, so restoring the saved state here neither
        // saves again nor relaunches anything.
        if (AppConfig.wifiOnly) wifiSwitch.setChecked(true);
        else if (!AppConfig.wifiOnly) wifiSwitch.setChecked(false);

        AppConfig.markFinished = preferences.getBoolean("Setting_finished", false);
        finishedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finishedSwitch.isChecked()) AppConfig.markFinished = true;
                else if (!finishedSwitch.isChecked()) AppConfig.markFinished = false;

                // Start modes 0 to 3 relaunch the start activity here, as their lists mark finished
                // books. Other modes just save the new value.
                boolean startMain = AppConfig.startMode == 0;
                boolean startBrowser = AppConfig.startMode == 1;
                boolean startBrowserCustom = AppConfig.startMode == 2;
                boolean startSearch = AppConfig.startMode == 3;

                // AppConfig.markFinished is already updated when the start activity is launched,
                // and the preference is written only after the launch request. For example, with
                // startMode 4 nothing is relaunched and the value is only stored.
                if (startMain | startBrowser | startBrowserCustom | startSearch) startActivityByMode();

                editor.putBoolean("Setting_finished", AppConfig.markFinished);
                editor.apply();
            }
        });

        if (AppConfig.markFinished) finishedSwitch.setChecked(true);
        else if (!AppConfig.markFinished) finishedSwitch.setChecked(false);

        AppConfig.immersiveBrowser = preferences.getBoolean("Setting_immersive", false);
        immersiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (immersiveSwitch.isChecked()) AppConfig.immersiveBrowser = true;
                else if (!immersiveSwitch.isChecked()) AppConfig.immersiveBrowser = false;

                // Here mode 0 is left out and mode 4 is included, the reverse of the finished
                // switch; with startMode 0 the new value is only stored.
                boolean startBrowser = AppConfig.startMode == 1;
                boolean startBrowserCustom = AppConfig.startMode == 2;
                boolean startSearch = AppConfig.startMode == 3;
                boolean startWebView = AppConfig.startMode == 4;

                if (startBrowser | startBrowserCustom | startSearch | startWebView) startActivityByMode();

                editor.putBoolean("Setting_immersive", AppConfig.immersiveBrowser);
                editor.apply();
            }
        });

        if (AppConfig.immersiveBrowser) immersiveSwitch.setChecked(true);
        else if (!AppConfig.immersiveBrowser) immersiveSwitch.setChecked(false);
    }

    /**
     * Each field is added only when it is non-null, so a receiver may get any subset of the four
     * extras. After setCredentials(null), all four hold the text "null" and are therefore all
     * sent.
     */
    private void attachCredentials(Intent intent) {
        if (credentials != null) {
            if (credentials.getNickName() != null) intent.putExtra("currentNickName", credentials.getNickName());
            if (credentials.getIpAddress() != null) intent.putExtra("currentIpAddress", credentials.getIpAddress());
            if (credentials.getUserName() != null) intent.putExtra("currentUserName", credentials.getUserName());
            if (credentials.getPassWord() != null) intent.putExtra("currentPassWord", credentials.getPassWord());
        }
    }

    /**
     * Called from onCreate; copies the stored browserLayout into AppConfig.layoutMode, or 0 when
     * none was saved.
     */
    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        AppConfig.layoutMode = preferences.getInt("browserLayout", 0);
    }

    /**
     * Closes only the START-side drawer; the other drawer is left as it is.
     */
    private void closeDrawer() {
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Callback handed to AppUtils.clearCache; the cache dialog uses it to show a confirmation
     * toast.
     */
    public interface CacheDeletedListener {
        void onCacheDeleted();
    }

    /**
     * Index 0, 1 or 2 matches the choices in the orientation dialog (auto, portrait, landscape); 0
     * when nothing was saved.
     */
    private void loadScreenOrientation() {
        AppConfig.screenOrientation = PreferenceManager.getDefaultSharedPreferences(this).getInt("screenOrientation", 0);
    }

    private void saveScreenOrientation() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("screenOrientation", AppConfig.screenOrientation);
        editor.apply();
    }

    public void setCredentials(ServerCredentials serverCredentials) {
        // A null argument yields an object whose four fields are the literal text "null", not null
        // references. Otherwise the values are copied into a new object, so later setter calls on
        // the argument do not reach this activity.
        if (serverCredentials == null) credentials = new ServerCredentials("null", "null", "null", "null");
        else credentials = new ServerCredentials(serverCredentials.getNickName(), serverCredentials.getIpAddress(), serverCredentials.getUserName(), serverCredentials.getPassWord());
        // These static fields are what showHttpsInfo displays, so every call here changes them for
        // all activities.
        MainActivity.pendingServerUrl = credentials.getIpAddress();
        MainActivity.pendingServerName = credentials.getNickName();
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // The work is posted to this thread's message queue, so it runs only after this method has
        // returned true, which marks the tapped item as selected.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on every drawer pick, including the picks that only open a dialog.
                AppConfig.currentItem = null;
                int id = item.getItemId();
                if (id == R.id.nav_readnow) {
                    closeDrawer();
                    Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                    attachCredentials(intent);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task first,
                    // so MainActivity starts as the task's only screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (id == R.id.nav_browse) {
                    closeDrawer();
                    Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
                    attachCredentials(intent);
                    intent.putExtra(IntentConstants.browserBaseKey, true);
                    // CLEAR_TOP finishes any activities that sit above an existing BrowserActivity
                    // in the task before delivering this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (id == R.id.nav_favorites) {
                    closeDrawer();
                    Intent intent = new Intent(BaseActivity.this, BrowserCustomActivity.class);
                    attachCredentials(intent);
                    intent.putExtra(IntentConstants.favoriteBaseKey, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (id == R.id.nav_webview) {
                    closeDrawer();
                    Intent intent = new Intent(BaseActivity.this, WebViewActivity.class);
                    attachCredentials(intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (id == R.id.nav_about) {
                    closeDrawer();
                    Intent intent = new Intent(BaseActivity.this, AboutActivity.class);
                    // About gets no server extras and no flags, so it opens on top of the current
                    // screen and Back returns here.
                    startActivity(intent);
                } else if (id == R.id.nav_delete) {
                    final AlertDialog.Builder builder;
                    // A viewMode other than 0, 1 or 2 leaves builder null and no dialog appears;
                    // closeDrawer is not called for this item, so the drawer stays open either
                    // way.
                    if (AppConfig.viewMode == 0) builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeLight);
                    else if (AppConfig.viewMode == 1) builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeDark);
                    else if (AppConfig.viewMode == 2) builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeOled);
                    else builder = null;

                    if (builder != null) {
                        builder.setTitle("Delete Cache?");
                        // The size is computed once, when the dialog is built, and is not
                        // refreshed while the dialog is open.
                        builder.setMessage("Total Size: " + AppUtils.getCacheSize(BaseActivity.this));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The toast appears only when clearCache invokes the listener, not
                                // when this call returns.
                                AppUtils.clearCache(getBaseContext(), new CacheDeletedListener() {
                                    @Override
                                    public void onCacheDeleted() {
                                        Toast.makeText(BaseActivity.this, "Cache has successfully been deleted.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else if (id == R.id.nav_orientation) {
                    // Reloads the stored choice so that the radio button checked in the dialog
                    // matches the last saved value.
                    loadScreenOrientation();
                    AlertDialog.Builder builder = null;
                    if (AppConfig.viewMode == 0) builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeLight);
                    else if (AppConfig.viewMode == 1) builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeDark);
                    else if (AppConfig.viewMode == 2) builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeOled);

                    if (builder != null) {
                        final String[] choices = {"Auto Rotate (Default)", "Lock Portrait", "Lock Landscape"};
                        ArrayAdapter<String> adapter = null;
                        if (AppConfig.viewMode == 0) adapter = new ArrayAdapter<>(BaseActivity.this, R.layout.item_alert_light, choices);
                        else if (AppConfig.viewMode == 1) adapter = new ArrayAdapter<>(BaseActivity.this, R.layout.item_alert_dark, choices);
                        else if (AppConfig.viewMode == 2) adapter = new ArrayAdapter<>(BaseActivity.this, R.layout.item_alert_oled, choices);

                        // Tapping a choice applies it at once; the dialog has no buttons and does
                        // not close by itself.
                        builder.setSingleChoiceItems(adapter, AppConfig.screenOrientation, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    AppConfig.screenOrientation = 0;
                                    saveScreenOrientation();
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                                if (i == 1) {
                                    // Below API 18 the plain portrait constant is requested, and
                                    // neither AppConfig nor the stored value changes, so the next
                                    // applyScreenOrientation call restores the previously saved
                                    // choice.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        AppConfig.screenOrientation = 1;
                                        saveScreenOrientation();
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                                    } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                                if (i == 2) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        AppConfig.screenOrientation = 2;
                                        saveScreenOrientation();
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                                    } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });

        return true;
    }

    /**
     * The (View) signature suits an android:onClick handler in a layout. The market: URI opens a
     * store app; if no activity handles it, startActivity throws ActivityNotFoundException and the
     * store's web page is opened instead.
     */
    public void googlePlay(View v) {
        String appPackageName = getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void applyTheme() {
        // Defaults to 1, the dark theme, when nothing was saved; a value outside 0 to 2 sets no
        // theme, so the manifest theme stays.
        AppConfig.viewMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("Setting_ViewMode", 1);
        if (AppConfig.viewMode == 0) setTheme(R.style.AppTheme_NoActionBar);
        else if (AppConfig.viewMode == 1) setTheme(R.style.AppThemeDark_NoActionBar);
        else if (AppConfig.viewMode == 2) setTheme(R.style.AppThemeOled_NoActionBar);
    }

    public void applyScreenOrientation() {
        loadScreenOrientation();

        // lockOrientation overrides the saved choice. The second request replaces the first, so
        // the activity ends up in sensor-driven landscape.
        if (AppConfig.lockOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // A saved 1 maps to USER_PORTRAIT on API 18 and later and to PORTRAIT before that; any
            // value outside 0 to 2 requests nothing.
            if (AppConfig.screenOrientation == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (AppConfig.screenOrientation == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (AppConfig.screenOrientation == 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A fresh lookup rather than the bound drawer field, so the toggle is wired whether or not
        // binding has run; without a drawer in the layout, the toggle is built but never attached.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        if (drawer != null) {
            drawer.addDrawerListener(toggle);
        }

        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView leftNav = findViewById(R.id.nav_view_left);
        NavigationView rightNav = findViewById(R.id.nav_view_right);

        // Both drawers must exist; if either is missing, no listener, header, colour or switch is
        // set up.
        if (rightNav != null  && leftNav != null) {
            try {
                leftNav.setNavigationItemSelectedListener(this);
                rightNav.setNavigationItemSelectedListener(this);

                // Each drawer's first header view is cast to ImageView, so the header layouts must
                // have one as their root.
                ImageView leftHeader = (ImageView) leftNav.getHeaderView(0);
                ImageView rightHeader = (ImageView) rightNav.getHeaderView(0);

                Glide.with(this).load(R.drawable.feature_graphic).into(leftHeader);
                Glide.with(this).load(R.drawable.settings_transparent).into(rightHeader);

                // New switches are installed on every call, so setupNavigationSwitches below
                // always wires these fresh instances.
                rightNav.getMenu().findItem(R.id.nav_wifi).setActionView(new Switch(this));
                rightNav.getMenu().findItem(R.id.nav_immersive_browser).setActionView(new Switch(this));
                rightNav.getMenu().findItem(R.id.nav_mark_finished).setActionView(new Switch(this));

                if (AppConfig.viewMode == 0) {
                    leftNav.setBackgroundColor(Color.WHITE);
                    rightNav.setBackgroundColor(Color.WHITE);

                    leftNav.getHeaderView(0).setBackgroundColor(ContextCompat.getColor(this, R.color.lightColorPrimary));
                    rightNav.getHeaderView(0).setBackgroundColor(ContextCompat.getColor(this, R.color.lightColorPrimary));
                } else if (AppConfig.viewMode == 1) {
                    leftNav.setBackgroundColor(ContextCompat.getColor(this, R.color.darkWindowBackground));
                    rightNav.setBackgroundColor(ContextCompat.getColor(this, R.color.darkWindowBackground));

                    leftNav.getHeaderView(0).setBackgroundColor(ContextCompat.getColor(this, R.color.darkColorPrimary));
                    rightNav.getHeaderView(0).setBackgroundColor(ContextCompat.getColor(this, R.color.darkColorPrimary));
                } else if (AppConfig.viewMode == 2) {
                    leftNav.setBackgroundColor(Color.BLACK);
                    rightNav.setBackgroundColor(Color.BLACK);

                    leftNav.getHeaderView(0).setBackgroundColor(Color.BLACK);
                    rightNav.getHeaderView(0).setBackgroundColor(Color.BLACK);
                }
            } catch (NullPointerException e) {
                // The exception is only logged, and setupNavigationSwitches still runs afterwards.
                e.printStackTrace();
            }

            setupNavigationSwitches(rightNav);
        }
    }

    /**
     * Opens the activity chosen by AppConfig.startMode: 0 main, 1 browser, 2 custom browser, 4 web
     * view; any other value, 3 included, starts nothing. No credentials are attached to these
     * intents.
     */
    public void startActivityByMode() {
        if (AppConfig.startMode == 0) {
            Intent intent = new Intent(BaseActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (AppConfig.startMode == 1) {
            Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (AppConfig.startMode == 2) {
            Intent intent = new Intent(BaseActivity.this, BrowserCustomActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (AppConfig.startMode == 4) {
            Intent intent = new Intent(BaseActivity.this, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Shows the static server address and name last stored by setCredentials; a viewMode outside 0
     * to 2 shows no dialog.
     */
    public void showHttpsInfo() {
        AlertDialog.Builder builder = null;

        if (AppConfig.viewMode == 0) {
            builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeLight);
        } else if (AppConfig.viewMode == 1) {
            builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeDark);
        } else if (AppConfig.viewMode == 2) {
            builder = new AlertDialog.Builder(BaseActivity.this, R.style.DialogThemeOled);
        }

        if (builder != null) {
            builder.setTitle("HTTPS Encryption");
            builder.setMessage("This connection is encrypted.\n\n" + MainActivity.pendingServerUrl + "\n" + MainActivity.pendingServerName);

            AlertDialog dialog = builder.create();
            dialog.show();

            // The message view exists only once the dialog has been shown, so its text size is
            // changed after show().
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextSize(12);
            }
        }
    }

    public void setFullScreen() {
        // requestWindowFeature must run before any content is set or Android throws, so call this
        // early in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super, so AppConfig.layoutMode is set before a subclass continues its own
        // onCreate.
        loadPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
