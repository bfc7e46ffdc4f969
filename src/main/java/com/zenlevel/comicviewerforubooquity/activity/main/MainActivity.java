/*
 * Runs the app's home screen as the MainView that a MainPresenterImpl, created in onCreate, drives
 * through callbacks such as showLoading, hideLoading, showError, setupRecentList and
 * setupLatestList. Each onResume asks the presenter to load data, reset its counter and connect
 * with the launching intent, and the presenter's callbacks then switch the screen among the
 * welcome panel, the error panel and the recent and latest lists. The floating action button is
 * shared state: depending on the stored servers and on whether a load is running, its click opens
 * the add-server dialog, opens the server selector or cancels. Dialogs add, edit, remove and
 * select servers, and each of them routes its change back into the presenter.
 */
package com.zenlevel.comicviewerforubooquity.activity.main;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.SpinKitView;
import com.zenlevel.comicviewerforubooquity.AboutText;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.activity.browser_custom.BrowserCustomActivity;
import com.zenlevel.comicviewerforubooquity.activity.search.SearchActivity;
import com.zenlevel.comicviewerforubooquity.adapter.LatestAdapter;
import com.zenlevel.comicviewerforubooquity.adapter.RecentAdapter;
import com.zenlevel.comicviewerforubooquity.custom.ErrorInfo;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that acts as the presenter's view and also as a navigation-item listener. Every dialog
 * picks its style from AppConfig.viewMode, where 0, 1 and 2 select the light, dark and OLED
 * resources. A mode value outside that range matches none of the branches.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, MainView
{
    /**
     * Assigned in onCreate before any other setup step. Almost every method here reads servers or
     * state through it, so nothing that touches it may run before onCreate has assigned it.
     */
    private MainPresenter presenter;

    /**
     * The click listener on this button is swapped often: initFabClickListener sets it while a
     * load runs, and updateFabClickListener sets it afterwards based on whether any servers are
     * stored.
     */
    @BindView (R.id.fab)
    FloatingActionButton fab;

    /**
     * Fades in during showLoading. Both hideLoading and showError fade it out after a 100 ms
     * delay.
     */
    @BindView (R.id.fab_progress)
    ProgressBar fabProgress;

    /**
     * Given the mode's primary color while the welcome panel is showing, and set transparent once
     * the lists or the error panel take over.
     */
    @BindView (R.id.main_scrollview)
    ScrollView mainScrollView;

    /**
     * Faded out by hideLoading. showError sets it to GONE at once instead of fading it.
     */
    @BindView (R.id.spin_kit)
    SpinKitView spinKitMain;

    /**
     * Shown by showEmptyState when there is nothing in the recent list, and set to GONE by
     * hideEmptyState.
     */
    @BindView (R.id.text_empty)
    TextView textEmpty;

    @BindView (R.id.text_latest)
    TextView textLatest;

    @BindView (R.id.text_recent)
    TextView textRecent;

    @BindView (R.id.text_recent_more)
    TextView textRecentMore;

    /**
     * Looked up inside showWelcome rather than in onCreate's view block. It must be set before
     * showError or hideLoading reads it, and showWelcome runs earlier in onCreate.
     */
    private LinearLayout welcomeLayout;
    /**
     * Found in onCreate. showError fades it in when servers exist but the connection failed, and
     * hideLoading hides it.
     */
    private LinearLayout errorLayout;
    /**
     * Group holding the recently viewed list. It fades in on hideLoading and fades out on
     * showError.
     */
    private RelativeLayout recentLayout;
    private RelativeLayout latestLayout;
    /**
     * Root layout, used only to receive the mode's background color in onCreate.
     */
    private RelativeLayout mainLayout;

    /**
     * Both lists are found in onCreate, receive their adapters in setupRecentList and
     * setupLatestList, and get those adapters reattached in onConfigurationChanged.
     */
    private RecyclerView recentRecyclerView;
    private RecyclerView latestRecyclerView;
    /**
     * Created fresh by each setup call, with the presenter as its data source. The notify methods
     * below assume setup has already run.
     */
    private RecentAdapter recentAdapter;
    private LatestAdapter latestAdapter;

    /**
     * Stays null until onCreateOptionsMenu runs, so updateHttpsMenu checks it before changing its
     * visibility.
     */
    private MenuItem httpsMenuItem;
    /**
     * Also null until the options menu is built. showSearch, onBackPressed and collapseSearch all
     * guard against that.
     */
    private SearchView searchView;
    /**
     * Holds the most recent error snackbar so that hideErrorSnackbar can dismiss it when a load
     * succeeds or the active server is removed.
     */
    private Snackbar errorSnackbar;
    /**
     * True only during the 2000 ms window after a first back press on the idle screen. A second
     * press inside that window leaves the app.
     */
    private boolean backPressedOnce = false;
    /**
     * Kept in a field because the positive-button listener, which is attached after show, has to
     * dismiss this same dialog.
     */
    private AlertDialog addServerDialog;
    /**
     * Its own item-click and long-click listeners dismiss it through this field, so it must be
     * assigned before the dialog is shown.
     */
    private AlertDialog serverListDialog;

    public static String pendingServerUrl;
    public static String pendingServerName;

    /**
     * Used by showLoading so that a tap on the button during a load calls
     * AppUtils.openMainCancelled with the current server instead of opening a dialog.
     */
    private void initFabClickListener()
    {
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppUtils.openMainCancelled(MainActivity.this, presenter.getCurrentServer());
            }
        });
    }

    /**
     * Fills the welcome panel with version, build date, description and disclaimer text. Each text
     * size is a fixed fraction of the screen width in pixels: width/50 and width/25 in portrait,
     * width/70 and width/45 in landscape. For example, a 1080 px portrait screen gives 21 px for
     * the version line and 43 px for the description.
     */
    private void showWelcome()
    {
        welcomeLayout = findViewById(R.id.main_layout_welcome);

        final Typeface robotoCondensedRegular = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
        final Typeface robotoCondensedItalic = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Italic.ttf");

        //get screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        // widthPixels reflects the current orientation, so a rotated device reports its longer
        // side here.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // Caps very wide portrait screens. A 1440 px portrait width is treated as 1280, which
        // makes the version text 1280/50 = 25 px instead of 28.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && screenWidth >= 1280)
            screenWidth = 1280;

        // Inflated with attachToRoot false and added to welcomeLayout only at the end, after every
        // text view has been configured.
        View fragment = getLayoutInflater().inflate(R.layout.fragment_welcome, welcomeLayout, false);

        // Gives the scroll view the mode's primary color while the welcome panel is visible.
        // hideLoading sets it back to transparent.
        if (AppConfig.viewMode == 0)
            mainScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColorPrimary));

        else if (AppConfig.viewMode == 1)
            mainScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.darkColorPrimary));

        else if (AppConfig.viewMode == 2)
            mainScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));

        //version
        TextView textVersion = fragment.findViewById(R.id.textAboutVersion);
        // Passes this activity to AppUtils.getAppVersion and prefixes the result.
        String version = "App Version: " + AppUtils.getAppVersion(this);

        if (textVersion != null)
        {
            textVersion.setText(version);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                textVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 50);

            else
                textVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 70);
        }

        //build date
        TextView textBuilt = fragment.findViewById(R.id.textAboutBuildDate);
        // Formats a fixed epoch-millisecond constant with the device's default time zone and
        // locale, so the displayed text can differ between devices.
        @SuppressLint("SimpleDateFormat") String buildDate = "Build Date: " + new SimpleDateFormat("MMM dd yyyy HH:mm:ss").format(1495208242043L);

        if (textVersion != null)
        {
            textBuilt.setText(buildDate);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                textBuilt.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 50);

            else
                textBuilt.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 70);
        }

        //app information
        TextView textInfo = fragment.findViewById(R.id.textAboutInfo);

        if (textInfo != null)
        {
            textInfo.setTypeface(robotoCondensedRegular);
            // The description text comes from AboutText.appDescription and is set in the regular
            // condensed typeface.
            textInfo.setText(AboutText.appDescription);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                textInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 25);

            else
                textInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 45);
        }

        //app disclaimer
        TextView textDisclaimer = fragment.findViewById(R.id.textAboutDisclaimer);
        String disclaimer = "\"ComicViewer for Ubooquity\" is an independent third party application not affiliated with Ubooquity in any manner.\n" +
                "\n" +
                "\"ComicViewer for Ubooquity\" provides unrestricted access to the internet and is not responsible for the availability or content of these external sources.\n \n";

        if (textDisclaimer != null)
        {
            // The disclaimer uses the italic condensed typeface, which sets it apart from the
            // regular-weight description above it.
            textDisclaimer.setTypeface(robotoCondensedItalic);
            textDisclaimer.setText(disclaimer);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                textDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 25);

            else
                textDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 45);
        }

        // Only attaches the fragment. Whether the panel is visible is controlled by showError,
        // which fades it in, and hideLoading, which hides it.
        welcomeLayout.addView(fragment);
    }

    /**
     * Dismisses the snackbar only when one exists and is on screen. Before the first error the
     * field is null, and the call then does nothing.
     */
    private void hideErrorSnackbar()
    {
        if (errorSnackbar != null && errorSnackbar.isShown())
            errorSnackbar.dismiss();
    }

    /**
     * Shows the change log in a dialog only when presenter.isFirstRun(this) returns true. The
     * dialog cannot be cancelled, so only its positive button closes it.
     */
    private void showChangelog()
    {
        if (presenter.isFirstRun(this))
        {
            ChangeLogRecyclerView changeLogRecyclerView = null;
            AlertDialog.Builder builder = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (AppConfig.viewMode == 0)
            {
                builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeLight);
                // Inflated with a null parent, so the root view's layout parameters from the XML
                // are not applied; the dialog sizes the view itself.
                changeLogRecyclerView = (ChangeLogRecyclerView) inflater.inflate(R.layout.fragment_changelog_light, null);
            }

            else if (AppConfig.viewMode == 1)
            {
                builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeDark);
                changeLogRecyclerView = (ChangeLogRecyclerView) inflater.inflate(R.layout.fragment_changelog_dark, null);
            }

            else if (AppConfig.viewMode == 2)
            {
                builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeOled);
                // OLED mode reuses the dark change-log layout and paints it black so that it
                // matches the OLED theme.
                changeLogRecyclerView = (ChangeLogRecyclerView) inflater.inflate(R.layout.fragment_changelog_dark, null);
                changeLogRecyclerView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            }

            if (builder != null)
                builder.setView(changeLogRecyclerView)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Opens an editor for one stored server. index is that server's position in
     * presenter.getServers(), and server is a copy of its fields made by the long-press handler in
     * showServerSelector. Save replaces the entry at the same index, Remove deletes it, and Cancel
     * returns to the selector.
     */
    private void showEditServerDialog(final ServerCredentials server, final int index)
    {
        AlertDialog.Builder builder = null;

        if (AppConfig.viewMode == 0)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeLight);

        else if (AppConfig.viewMode == 1)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeDark);

        else if (AppConfig.viewMode == 2)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeOled);

        // Uses the same item_login layout as showAddServerDialog, including its three hint lines
        // for the address.
        final View view = getLayoutInflater().inflate(R.layout.item_login, null);
        final TextView httpCheckText = view.findViewById(R.id.textHttpCheck);
        final TextView comicsCheckText = view.findViewById(R.id.textIpCheckComics);
        final TextView booksCheckText = view.findViewById(R.id.textIpCheckBooks);

        final EditText serverInput = view.findViewById(R.id.editServer);
        serverInput.setTextSize(12);
        serverInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Makes all three hint lines visible again on every change to non-empty text. The
                // branches below then hide whichever of the comics or books lines does not apply.
                // Clearing the field leaves the lines visible.
                if (!serverInput.getText().toString().isEmpty())
                {
                    if (!httpCheckText.isShown())
                        httpCheckText.setVisibility(View.VISIBLE);

                    if (!comicsCheckText.isShown())
                        comicsCheckText.setVisibility(View.VISIBLE);

                    if (!booksCheckText.isShown())
                        booksCheckText.setVisibility(View.VISIBLE);
                }

                boolean noHttp = !s.toString().contains("http://");
                boolean noHttps = !s.toString().contains("https://");
                boolean noComics = !s.toString().contains("/opds-comics/");
                boolean noBooks = !s.toString().contains("/opds-books/");

                // The non-short-circuit & on two booleans gives the same result as &&. The line is
                // red only when both schemes are absent.
                if (noHttp & noHttps)
                {
                    httpCheckText.setText("Server address DOES NOT contain \"http://\" or  \"https://\" ");
                    httpCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                }
                else
                {
                    httpCheckText.setText("Server address contains \"http://\" or \"https://\"   \u2713");
                    httpCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.green)));
                }

                if (noComics)
                {
                    comicsCheckText.setText("Server address DOES NOT contain \"/opds-comics/\"");
                    comicsCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                }
                else
                {
                    // When the comics path is present, the books line is hidden. Its text is still
                    // updated below, so it is ready if the address changes again.
                    if (booksCheckText.isShown())
                        booksCheckText.setVisibility(View.GONE);

                    comicsCheckText.setText("Server address contains \"/opds-comics/\"   \u2713");
                    comicsCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.green)));
                }

                if (noBooks)
                {
                    booksCheckText.setText("Server address DOES NOT contain \"/opds-books/\"");
                    booksCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                }
                else
                {
                    // Mirrors the comics case. If both paths appear in the text, the first branch
                    // hides the books line and this one hides the comics line, so both end up
                    // hidden.
                    if (comicsCheckText.isShown())
                        comicsCheckText.setVisibility(View.GONE);

                    booksCheckText.setText("Server address contains \"/opds-books/\"   \u2713");
                    booksCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.green)));
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        final EditText userInput = view.findViewById(R.id.editUser);
        userInput.setTextSize(12);

        final EditText passwordInput = view.findViewById(R.id.editPassword);
        passwordInput.setTextSize(12);

        final EditText nicknameInput = view.findViewById(R.id.editNickname);
        nicknameInput.setTextSize(12);
        // Forced visible here. The add dialog leaves the nickname field at whatever visibility the
        // layout gives it.
        nicknameInput.setVisibility(View.VISIBLE);
        nicknameInput.setText(server.getNickName());

        // This setText fires the watcher before the dialog is shown. A view that is not yet in a
        // window reports isShown() as false, so the watcher's hide steps are skipped at this
        // point.
        serverInput.setText(server.getIpAddress());
        userInput.setText(server.getUserName());
        passwordInput.setText(server.getPassWord());

        // Repeats the comics-or-books choice for the pre-filled address, because the watcher run
        // triggered by setText above could not hide either line.
        if (serverInput.getText() != null)
        {
            if (serverInput.getText().toString().contains("/opds-comics/"))
                booksCheckText.setVisibility(View.GONE);

            else if (serverInput.getText().toString().contains("/opds-books"))
                comicsCheckText.setVisibility(View.GONE);
        }

        assert builder != null;
        // The positive listener is left empty here. The real handler is attached after show
        // through getButton, which stops a failed check from closing the dialog automatically.
        final AlertDialog dialog = builder.setTitle(R.string.edit_server) //title
                .setCancelable(false) //cancelable
                .setView(view)

                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                { //save server
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                { //close dialog with cancel button
                    // Cancel discards the edits and reopens the selector, so the user returns to
                    // the list the dialog came from.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        showServerSelector();
                    }
                })
                .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener()
                {
                    // Compares the entry being removed with the current server field by field
                    // (nickname, address, user and password) rather than by object identity.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //determine if server removed is active
                        ServerCredentials serverToRemove = presenter.getServers().get(index);
                        boolean isActiveServer = presenter.getCurrentServer() != null
                                && serverToRemove.getNickName().equals(presenter.getCurrentServer().getNickName())
                                && serverToRemove.getIpAddress().equals(presenter.getCurrentServer().getIpAddress())
                                && serverToRemove.getUserName().equals(presenter.getCurrentServer().getUserName())
                                && serverToRemove.getPassWord().equals(presenter.getCurrentServer().getPassWord());

                        // The server is removed before isServersEmpty is checked below, so that
                        // check already reflects the smaller list.
                        presenter.removeServer(index);

                        //if active server was removed set active server to none
                        if (isActiveServer)
                        {
                            // When the active server is removed, its error snackbar is hidden and
                            // setCurrentServer(null) leaves no server selected.
                            hideErrorSnackbar();
                            presenter.setCurrentServer(null);
                            Toast.makeText(MainActivity.this, R.string.active_server_removed, Toast.LENGTH_LONG).show();
                        }

                        //open server selector if there are other servers to show
                        if (!presenter.isServersEmpty())
                            showServerSelector();

                        dialog.dismiss();
                        // Re-evaluated after removal. Deleting the last server switches the fab's
                        // click from the selector to the add-server dialog.
                        updateFabClickListener();
                    }
                })
                .create();

        dialog.show();

        // This dialog sets a title and a custom view but no message, so the lookup can return
        // null; the guard covers that case.
        TextView tvMessage = dialog.findViewById(android.R.id.message);
        if (tvMessage != null)
            tvMessage.setTextSize(12);

        // getButton returns a button only after show() has run, which is why this override comes
        // after dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validation rules: the address is required, and user and password must be given
                // together or left out together. For example, user "a" with an empty password
                // shows include_credentials and keeps the dialog open, while an address with no
                // credentials is accepted.
                boolean wantToCloseDialog = false;

                if (serverInput.getText().toString().isEmpty())
                    Toast.makeText(MainActivity.this, R.string.server_address_is_required, Toast.LENGTH_SHORT).show();

                else if (userInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty())
                    Toast.makeText(MainActivity.this, R.string.include_credentials, Toast.LENGTH_SHORT).show();

                else if (!userInput.getText().toString().isEmpty() && passwordInput.getText().toString().isEmpty())
                    Toast.makeText(MainActivity.this, R.string.include_credentials, Toast.LENGTH_SHORT).show();

                else if (!serverInput.getText().toString().isEmpty())
                    wantToCloseDialog = true;

                if (wantToCloseDialog)
                {
                    dialog.dismiss();

                    ServerCredentials server = new ServerCredentials(nicknameInput.getText().toString(),
                            serverInput.getText().toString(),
                            userInput.getText().toString(),
                            passwordInput.getText().toString());

                    // Remove followed by insert at the same index keeps the list order. Editing
                    // index 2 of [A,B,C,D] goes through [A,B,D] and ends as [A,B,C',D].
                    presenter.removeServer(index);
                    presenter.insertServer(server, index);
                    // Reopens the selector so the edited entry appears in the refreshed list.
                    showServerSelector();
                }
            }
        });
    }

    /**
     * Shows a red snackbar for 15000 ms, but only when the current server has a non-empty address.
     * The message comes from errorInfo if one is given, otherwise from the message argument,
     * otherwise from a default text.
     */
    private void showErrorSnackbar(ErrorInfo errorInfo, String message)
    {
        if (presenter.getCurrentServer() != null && presenter.getCurrentServer().getIpAddress() != null && !presenter.getCurrentServer().getIpAddress().isEmpty())
        {
            if (errorInfo != null)
                message = errorInfo.getMessage();

            else if (message == null)
                message = "Failed To Establish Connection!";

            // The snackbar is anchored to the fab, and the field keeps it so that a later
            // successful load can dismiss it.
            errorSnackbar = Snackbar.make(fab, message, 15000)
                    .setAction(R.string.retry, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The server is read when Retry is tapped, not when the snackbar was
                            // built, so a server chosen in the meantime is the one retried.
                            ServerCredentials activeServer = presenter.getCurrentServer();

                            //no active server
                            if (activeServer == null || activeServer.getIpAddress() == null)
                            {
                                // With no active server, Retry offers the add-server dialog when
                                // the list is empty and the selector otherwise.
                                if (presenter.isServersEmpty())
                                    showAddServerDialog();

                                else
                                    showServerSelector();
                            }
                            else
                                //active server found
                                presenter.setCurrentServer(presenter.getCurrentServer());
                        }
                    });

            errorSnackbar.getView().setBackgroundColor(Color.RED);
            errorSnackbar.setActionTextColor(Color.WHITE);
            // snackbar_text is the message view's id in the design support library's snackbar
            // layout, and it is recolored white to contrast with the red background.
            TextView textView = errorSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            errorSnackbar.show();
        }
    }

    private void updateHttpsMenu(boolean show)
    {
        if (presenter.getCurrentServer() != null)
        {
            String server = presenter.getCurrentServer().getIpAddress();

            if (httpsMenuItem != null)
            {
                if (show)
                {
                    if (server != null && !server.isEmpty() && server.toLowerCase().startsWith("https://"))
                    {
                        if (!httpsMenuItem.isVisible())
                            httpsMenuItem.setVisible(true);
                    }
                    else
                    {
                        if (httpsMenuItem.isVisible())
                            httpsMenuItem.setVisible(false);
                    }
                }
                else
                {
                    if (httpsMenuItem.isVisible())
                        httpsMenuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Collects a new server using the same layout and live address checks as the edit dialog. The
     * entered values are turned into a ServerCredentials and passed to presenter.addServer.
     */
    public void showAddServerDialog()
    {
        AlertDialog.Builder builder = null;

        if (AppConfig.viewMode == 0)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeLight);

        else if (AppConfig.viewMode == 1)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeDark);

        else if (AppConfig.viewMode == 2)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeOled);

        final View view = getLayoutInflater().inflate(R.layout.item_login, null);
        final TextView httpCheckText = view.findViewById(R.id.textHttpCheck);
        final TextView comicsCheckText = view.findViewById(R.id.textIpCheckComics);
        final TextView booksCheckText = view.findViewById(R.id.textIpCheckBooks);

        final EditText serverInput = view.findViewById(R.id.editServer);
        serverInput.setTextSize(12);
        serverInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-shows the three hint lines once text is present. Because this dialog is
                // already on screen while the user types, the hide steps below do take effect.
                if (!serverInput.getText().toString().isEmpty())
                {
                    if (!httpCheckText.isShown())
                        httpCheckText.setVisibility(View.VISIBLE);

                    if (!comicsCheckText.isShown())
                        comicsCheckText.setVisibility(View.VISIBLE);

                    if (!booksCheckText.isShown())
                        booksCheckText.setVisibility(View.VISIBLE);
                }

                boolean noHttp = !s.toString().contains("http://");
                boolean noHttps = !s.toString().contains("https://");
                boolean noComics = !s.toString().contains("/opds-comics/");
                boolean noBooks = !s.toString().contains("/opds-books/");

                if (noHttp & noHttps)
                {
                    httpCheckText.setText("Server address DOES NOT contain \"http://\" or  \"https://\" ");
                    httpCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                }
                else
                {
                    httpCheckText.setText("Server address contains \"http://\" or \"https://\"   \u2713");
                    httpCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.green)));
                }

                if (noComics)
                {
                    comicsCheckText.setText("Server address DOES NOT contain \"/opds-comics/\"");
                    comicsCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                }
                else
                {
                    if (booksCheckText.isShown())
                        booksCheckText.setVisibility(View.GONE);

                    comicsCheckText.setText("Server address contains \"/opds-comics/\"   \u2713");
                    comicsCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.green)));
                }

                if (noBooks)
                {
                    booksCheckText.setText("Server address DOES NOT contain \"/opds-books/\"");
                    booksCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                }
                else
                {
                    if (comicsCheckText.isShown())
                        comicsCheckText.setVisibility(View.GONE);

                    booksCheckText.setText("Server address contains \"/opds-books/\"   \u2713");
                    booksCheckText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.green)));
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        final EditText userInput = view.findViewById(R.id.editUser);
        userInput.setTextSize(12);

        final EditText passwordInput = view.findViewById(R.id.editPassword);
        passwordInput.setTextSize(12);

        final EditText nicknameInput = view.findViewById(R.id.editNickname);
        // The nickname field's visibility is not set here, unlike in the edit dialog.
        nicknameInput.setTextSize(12);

        assert builder != null;
        // Cancelling is disabled, so the only ways out are the Add button once the checks pass, or
        // the Cancel button.
        addServerDialog = builder.setTitle(R.string.ubooquity_server) //title
                .setCancelable(false) //cancelable
                .setView(view)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener()
                { //add server
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                { //close dialog with cancel button
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel goes back to the selector only when servers exist; with an empty
                        // list the screen stays on the welcome panel.
                        dialog.dismiss();

                        if (!presenter.isServersEmpty())
                            showServerSelector();
                    }
                })
                .create();
        addServerDialog.show();

        TextView tvMessage = addServerDialog.findViewById(android.R.id.message);
        if (tvMessage != null)
            tvMessage.setTextSize(12);

        // Replaces the button's default close-on-click so that a failed check only shows a toast
        // and keeps the dialog open.
        addServerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean wantToCloseDialog = false;

                if (serverInput.getText().toString().isEmpty())
                    Toast.makeText(MainActivity.this, R.string.server_address_is_required, Toast.LENGTH_SHORT).show();

                else if (userInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty())
                    Toast.makeText(MainActivity.this, R.string.include_credentials, Toast.LENGTH_SHORT).show();

                else if (!userInput.getText().toString().isEmpty() && passwordInput.getText().toString().isEmpty())
                    Toast.makeText(MainActivity.this, R.string.include_credentials, Toast.LENGTH_SHORT).show();

                else if (!serverInput.getText().toString().isEmpty())
                    wantToCloseDialog = true;

                if (wantToCloseDialog)
                {
                    addServerDialog.dismiss();

                    ServerCredentials server = new ServerCredentials(nicknameInput.getText().toString(),
                            serverInput.getText().toString(),
                            userInput.getText().toString(),
                            passwordInput.getText().toString());
                    // The new server is stored first. Its position in the list then decides the
                    // next step.
                    presenter.addServer(server);

                    // For example, adding the first server makes it current at once, while adding
                    // a second one opens the selector so the user chooses between them.
                    if (presenter.getServers().size() <= 1)
                        //only the new server is stored
                        presenter.setCurrentServer(server);
                    else
                        showServerSelector();

                    // After the first server exists, the fab switches from opening the add dialog
                    // to opening the selector.
                    updateFabClickListener();
                }
            }
        });
    }

    /**
     * Lists stored servers as a single-choice list. A tap loads that server, a long press opens
     * the edit dialog, Add opens the add dialog, and Cancel closes the list. When the list is
     * empty, an add_server message is shown in place of rows.
     */
    public void showServerSelector()
    {
        AlertDialog.Builder builder = null;

        if (AppConfig.viewMode == 0)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeLight);

        else if (AppConfig.viewMode == 1)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeDark);

        else if (AppConfig.viewMode == 2)
            builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogThemeOled);

        if (builder != null)
        {
            builder.setTitle(R.string.select_server);

            if (presenter.isServersEmpty())
                builder.setMessage(R.string.add_server);

            builder.setCancelable(false); //cancelable

            List<String> serverList = new ArrayList<>();

            for (ServerCredentials item : presenter.getServers())
            {
                // The list shows the nickname, falling back to the address when the nickname is
                // null or empty. Row positions match presenter.getServers() indexes.
                if (item.getNickName() != null)
                {
                    if (!item.getNickName().isEmpty())
                        serverList.add(item.getNickName());

                    else
                        serverList.add(item.getIpAddress());
                }
                else
                    serverList.add(item.getIpAddress());
            }

            // The array keeps the same order as presenter.getServers(), so the dialog's which and
            // position values index straight into that list.
            CharSequence[] serverNames = serverList.toArray(new CharSequence[serverList.size()]);

            List<ServerCredentials> dialogServerList = presenter.getServers();
            ServerCredentials activeServer = presenter.getCurrentServer();
            // -1 leaves no row pre-checked, which is the case when no current server exists or no
            // row matches it.
            int checked = -1;

            if (activeServer != null && dialogServerList != null)
            {
                for (int i = 0; i < dialogServerList.size(); i++)
                {
                    ServerCredentials current = dialogServerList.get(i);

                    // A row matches on address, and also on nickname when both sides have one. The
                    // loop does not break, so the last match wins: two rows with address "x" and
                    // nicknames "A" and "B" against an active "B" give checked = 1.
                    if (current.getIpAddress().equals(activeServer.getIpAddress()))
                    {
                        if (current.getNickName() != null && activeServer.getNickName() != null)
                        {
                            if (current.getNickName().equals(activeServer.getNickName()))
                                checked = i;
                        }
                        else
                            checked = i;
                    }
                }
            }

            builder.setSingleChoiceItems(serverNames, checked, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The list is dismissed before loading, so it does not stay on screen while
                    // the presenter connects.
                    serverListDialog.dismiss();

                    //load server and exit
                    List<ServerCredentials> serverList = presenter.getServers();

                    String nickName = serverList.get(which).getNickName();
                    String server = serverList.get(which).getIpAddress();
                    String user = serverList.get(which).getUserName();
                    String password = serverList.get(which).getPassWord();

                    // A new ServerCredentials with the same four fields is passed to setCurrentServer,
                    // not the list element itself.
                    ServerCredentials serverToLoad = new ServerCredentials(nickName, server, user, password);
                    presenter.setCurrentServer(serverToLoad);
                }
            });

            builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    showAddServerDialog();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            serverListDialog = builder.create();

            // The dialog's list view is built when the dialog is first shown, so the long-click
            // listener is attached in onShow rather than right after create().
            serverListDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    serverListDialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                    {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            serverListDialog.dismiss();
                            List<ServerCredentials> serverList = presenter.getServers();
                            // Passes a copy of the row's four fields along with its position. The
                            // edit dialog uses that position for remove and insert.
                            ServerCredentials serverToModify = new ServerCredentials(serverList.get(position).getNickName(),
                                    serverList.get(position).getIpAddress(),
                                    serverList.get(position).getUserName(),
                                    serverList.get(position).getPassWord());
                            showEditServerDialog(serverToModify, position);
                            return false;
                        }
                    });
                }
            });

            serverListDialog.show();
        }
    }

    @Override
    public void refreshLatest()
    {
        // Rebinds the whole latest list after the presenter replaces its contents.
        latestAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyRecentRemoved(int start, int itemCount)
    {
        // Animates removal at start, then rebinds itemCount rows from start so that the items
        // after the removed row show their new positions.
        recentAdapter.notifyItemRemoved(start);
        recentAdapter.notifyItemRangeChanged(start, itemCount);
    }

    @Override
    public void notifyLatestInserted(ComicItem item, int position)
    {
        // Animates a single insertion at the given position in the latest list.
        latestAdapter.notifyItemInserted(position);
    }

    /**
     * Returns the screen to idle after a failed or empty load: it restores the fab, clears
     * credentials, hides loading indicators and lists, and hides the HTTPS item. With no servers
     * the welcome panel comes back; otherwise the error panel and snackbar appear.
     */
    @Override
    public void showError(ErrorInfo errorInfo, String errorTitle)
    {
        updateFabClickListener();

        // setCredentials(null) is the same call showCurrentServer makes with real credentials,
        // here given null.
        setCredentials(null);

        spinKitMain.setVisibility(View.GONE);
        AppUtils.fadeOutViewDelayed(fabProgress, 100);
        AppUtils.fadeOutGroup(recentLayout);
        AppUtils.fadeOutGroup(latestLayout);

        AppUtils.tintFabAccent(this, fab);
        updateHttpsMenu(false);

        AppUtils.resetFabRotation(fab);

        if (presenter.isServersEmpty())
        {
            if (AppConfig.viewMode == 0)
                mainScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColorPrimary));

            else if (AppConfig.viewMode == 1)
                mainScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.darkColorPrimary));

            else if (AppConfig.viewMode == 2)
                mainScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));

            errorLayout.setVisibility(View.GONE);

            //auto welcome
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AppUtils.fadeInGroup(welcomeLayout);
                }
            }, 600);
        }
        else
        {
            // With servers present, the error panel replaces the welcome panel, and the snackbar
            // offers Retry.
            mainScrollView.setBackgroundColor(Color.TRANSPARENT);
            welcomeLayout.setVisibility(View.GONE);
            AppUtils.fadeInGroup(errorLayout);
            showErrorSnackbar(errorInfo, errorTitle);
        }
    }

    /**
     * Puts a query into the toolbar search view without submitting it. The work is posted to the
     * view, and the field is checked again inside the runnable because it may have changed before
     * the runnable runs.
     */
    @Override
    public void showSearch(final String query)
    {
        if (searchView != null)
            searchView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (searchView != null)
                    {
                        searchView.onActionViewExpanded();
                        // false sets the text without firing onQueryTextSubmit, so no new
                        // SearchActivity is started. clearFocus then takes focus off the field.
                        searchView.setQuery(query, false);
                        searchView.clearFocus();
                    }
                }
            });
    }

    @Override
    public void notifyRecentInserted(int position)
    {
        // Animates the insertion and then rebinds that same row, so the new item's contents are
        // drawn.
        recentAdapter.notifyItemInserted(position);
        recentAdapter.notifyItemChanged(position);
    }

    @Override
    public void showCurrentServer(ServerCredentials credentials)
    {
        // Forwards the presenter's chosen server to setCredentials. showError calls the same
        // method with null.
        setCredentials(credentials);
    }

    /**
     * Opens BrowserCustomActivity with the latestBaseKey extra set to true. It has the public
     * void(View) shape that an XML onClick attribute requires.
     */
    @SuppressWarnings ("unused")
    public void loadLatestMore(View button)
    {
        Intent intent = new Intent(this, BrowserCustomActivity.class);
        intent.putExtra(IntentConstants.latestBaseKey, true);
        startActivity(intent);
    }

    @SuppressWarnings ("unused")
    public void loadRecentMore(View button)
    {
        // Same as loadLatestMore but sets recentBaseKey, so the browser opens on the recent list.
        Intent intent = new Intent(this, BrowserCustomActivity.class);
        intent.putExtra(IntentConstants.recentBaseKey, true);
        startActivity(intent);
    }

    /**
     * Back closes things in a fixed order: an open start drawer, then an open end drawer, then an
     * expanded search. Only after those does the two-press exit apply.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (drawer != null && drawer.isDrawerOpen(GravityCompat.END))
        {
            drawer.closeDrawer(GravityCompat.END);
        }
        else if (searchView != null)
        {
            if (!searchView.isIconified())
            {
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            }
            else
            {
                // Example: a press at 0 ms shows the toast, a press at 1500 ms goes home, and a
                // press at 2500 ms only shows the toast again.
                int DOUBLE_BACK_DELAY_MILLIS = 2000;

                if (backPressedOnce)
                {
                    // Sends the user to the home screen with a HOME intent instead of finishing
                    // this activity, so the activity stays in the back stack.
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
                else
                {
                    backPressedOnce = true;
                    Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                    // Clears the flag after the delay, which closes the window for the second
                    // press.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            backPressedOnce = false;
                        }
                    }, DOUBLE_BACK_DELAY_MILLIS);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Setting the same adapters again makes each list rebuild its rows for the new
        // configuration.
        recentRecyclerView.setAdapter(recentAdapter);
        latestRecyclerView.setAdapter(latestAdapter);
    }

    /**
     * The order matters: the theme is applied before setContentView so the layout inflates with
     * it; the presenter is created before showChangelog and updateFabClickListener, which both
     * read it; and showWelcome runs before the lookups that showError later depends on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        applyTheme();
        applyScreenOrientation();

        presenter = new MainPresenterImpl(this);

        setTitle(R.string.read_now);
        setContentView(R.layout.activity_main);
        // ButterKnife must bind before showWelcome and updateFabClickListener, which use
        // mainScrollView and fab.
        ButterKnife.bind(this);
        setupToolbar();
        showChangelog();
        showWelcome();
        updateFabClickListener();

        //views
        mainLayout = findViewById(R.id.main_relative_layout);
        errorLayout = findViewById(R.id.main_layout_error);
        recentLayout = findViewById(R.id.main_layout_recent);
        latestLayout = findViewById(R.id.main_layout_latest);

        // Each mode paints the recent group, the latest group and the root; OLED mode uses its
        // primary color for all three.
        if (AppConfig.viewMode == 0)
        {
            recentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.lightColorPrimary));
            latestLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        else if (AppConfig.viewMode == 1)
        {
            recentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkColorPrimary));
            latestLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkWindowBackground));
            mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkWindowBackground));
        }
        else if (AppConfig.viewMode == 2)
        {
            recentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));
            latestLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));
            mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));

            ImageView imageView = findViewById(R.id.main_error_image);
            // Greys out the error image with SRC_ATOP only in OLED mode.
            imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

        // The fab starts with the add icon. Its color and rotation are later changed through
        // AppUtils during loading and after it.
        fab.setImageResource(android.R.drawable.ic_input_add);

        // Adapters and layout managers are attached later in setupRecentList and
        // setupLatestList, which do nothing while these views are null.
        recentRecyclerView = findViewById(R.id.recent_rv);
        recentRecyclerView.setHasFixedSize(true);

        latestRecyclerView = findViewById(R.id.latest_rv);
        latestRecyclerView.setHasFixedSize(true);
    }

    /**
     * Builds the toolbar menu. The search view is tied to SearchActivity's searchable info, and a
     * submitted query starts SearchActivity with that query. Both icons are tinted, the HTTPS item
     * is stored, and presenter.loadSearchIntent runs after searchView is set so that showSearch
     * can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchView != null)
        {
            ComponentName cn = new ComponentName(this, SearchActivity.class);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
            // Allows ordinary text with autocomplete in the search field.
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                    searchIntent.putExtra(SearchManager.QUERY, query);
                    startActivity(searchIntent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    return false;
                }
            });
        }

        Drawable drawable = menu.findItem(R.id.action_search).getIcon();
        if (drawable != null)
        {
            // mutate() gives this menu its own copy of the drawable state, so the tint does not
            // reach other users of the same icon resource.
            drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        httpsMenuItem = menu.findItem(R.id.action_https);

        Drawable drawableHttps = menu.findItem(R.id.action_https).getIcon();
        if (drawableHttps != null)
        {
            drawableHttps.mutate();
            drawableHttps.setColorFilter(ContextCompat.getColor(this, R.color.md_green_400), PorterDuff.Mode.SRC_ATOP);
        }

        // Called only after searchView has been assigned above, so anything the presenter sends to
        // showSearch finds the view.
        presenter.loadSearchIntent();

        if (AppConfig.viewMode == 0)
            menu.getItem(0).setChecked(true);

        else if (AppConfig.viewMode == 1)
            menu.getItem(1).setChecked(true);

        else if (AppConfig.viewMode == 2)
            menu.getItem(2).setChecked(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // The presenter's database is closed before the activity finishes its own teardown.
        presenter.closeDatabase();
        super.onDestroy();
    }

    /**
     * The relaunch intent is built for every item. Choosing a mode saves "Setting_ViewMode" with
     * apply() and restarts MainActivity with the current server's connection extras, so the same
     * server reconnects under the new theme.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        Intent intent;
        // The flags clear the existing activity stack above and around this activity, so the
        // restarted copy replaces it.
        intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppUtils.putConnectionExtras(intent, presenter.getCurrentServer());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        switch (id)
        {
            case R.id.action_https:
                showHttpsInfo();
                break;
            case R.id.main_light_mode:
                AppConfig.viewMode = 0;

                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();

                startActivity(intent);
                break;
            case R.id.main_dark_mode:
                AppConfig.viewMode = 1;

                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();

                startActivity(intent);
                break;
            case R.id.main_oled_mode:
                AppConfig.viewMode = 2;

                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();

                startActivity(intent);
                break;
        }

        // The result of the superclass call is returned for every item, including the ones handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resets startMode to 0 before the presenter runs.
        AppConfig.startMode = 0;
        // Fixed order: load stored data, reset the counter, then connect using getIntent(). After
        // a theme switch that intent carries the connection extras set in onOptionsItemSelected.
        presenter.loadData();
        presenter.resetCounter();
        presenter.connect(getIntent());
        // Collapses any expanded search and scrolls to the top each time the screen comes back.
        collapseSearch();
        scrollToTop();
    }

    /**
     * Sets the fab for the idle state: with no stored servers it opens the add-server dialog,
     * otherwise it opens the server selector. Called after loading ends, after errors and after
     * server-list changes.
     */
    public void updateFabClickListener()
    {
        if (presenter.isServersEmpty())
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showAddServerDialog();
                }
            });
        else
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showServerSelector();
                }
            });
    }

    @Override
    public void setupRecentList()
    {
        if (recentRecyclerView != null)
        {
            // Each call creates a new adapter backed by the presenter, which replaces any earlier
            // one on the list.
            recentAdapter = new RecentAdapter(presenter);
            recentRecyclerView.setAdapter(recentAdapter);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state)
                {
                    // Lays out up to 2000 extra pixels beyond the visible area, so covers slightly
                    // off screen in the horizontal list are already bound when scrolled in.
                    return 2000;
                }
            };
            recentRecyclerView.setLayoutManager(layoutManager);
            // textRecentEmpty is a different view from the bound textEmpty, and here it only
            // receives the regular condensed typeface.
            TextView textRecent = findViewById(R.id.textRecentEmpty);
            textRecent.setTypeface(Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf"));
        }
    }

    @Override
    public void setupLatestList()
    {
        if (latestRecyclerView != null)
        {
            latestAdapter = new LatestAdapter(presenter);
            latestRecyclerView.setAdapter(latestAdapter);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state)
                {
                    // The latest list pre-lays 1000 extra pixels, half the recent list's amount.
                    return 1000;
                }
            };
            latestRecyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public Context getContext()
    {
        // Returns the activity itself so the presenter can use it where a Context is needed.
        return this;
    }

    /**
     * Shows a cancelable info dialog in the current mode's style. The three branches differ only
     * in the style resource, and setTextSize(12) is in sp because no unit is given.
     */
    public void showInfoLatest(View view)
    {
        AlertDialog dialog = null;

        if (AppConfig.viewMode == 0)
            dialog = new AlertDialog.Builder(this, R.style.DialogThemeLight)
                    .setTitle(R.string.latest_comics)
                    .setMessage("This list represents the most RECENT items in their respected series. They should not require bookmarking considering there will be no more or very few items to follow.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

        else if (AppConfig.viewMode == 1)
            dialog = new AlertDialog.Builder(this, R.style.DialogThemeDark)
                    .setTitle(R.string.latest_comics)
                    .setMessage("This list represents the most RECENT items in their respected series. They should not require bookmarking considering there will be no more or very few items to follow.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

        else if (AppConfig.viewMode == 2)
            dialog = new AlertDialog.Builder(this, R.style.DialogThemeOled)
                    .setTitle(R.string.latest_comics)
                    .setMessage("This list represents the most RECENT items in their respected series. They should not require bookmarking considering there will be no more or very few items to follow.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

        dialog.show();
        TextView tvMessage = dialog.findViewById(android.R.id.message);
        if (tvMessage != null)
            tvMessage.setTextSize(12);
    }

    /**
     * Same as showInfoLatest but with the recently viewed title and message; the message is shrunk
     * to 12 sp after show, once the view exists.
     */
    public void showInfoRecent(View view)
    {
        AlertDialog dialog = null;

        if (AppConfig.viewMode == 0)
            dialog = new AlertDialog.Builder(this, R.style.DialogThemeLight)
                    .setTitle(R.string.recently_viewed)
                    .setMessage("Only books initially opened from the \"Browse Library\" activity will be added to \"Recently Viewed\".\n \nItems inside the same FOLDER are considered part the same SERIES.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create();

        else if (AppConfig.viewMode == 1)
            dialog = new AlertDialog.Builder(this, R.style.DialogThemeDark)
                    .setTitle(R.string.recently_viewed)
                    .setMessage("Only books initially opened from the \"Browse Library\" activity will be added to \"Recently Viewed\".\n \nItems inside the same FOLDER are considered part the same SERIES.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

        else if (AppConfig.viewMode == 2)
            dialog = new AlertDialog.Builder(this, R.style.DialogThemeOled)
                    .setTitle(R.string.recently_viewed)
                    .setMessage("Only books initially opened from the \"Browse Library\" activity will be added to \"Recently Viewed\".\n \nItems inside the same FOLDER are considered part the same SERIES.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

        dialog.show();
        TextView tvMessage = dialog.findViewById(android.R.id.message);
        if (tvMessage != null)
            tvMessage.setTextSize(12);
    }

    @Override
    public void showEmptyState()
    {
        // The empty text fades in while the recent title, its "more" link and its list fade out.
        AppUtils.fadeInView(textEmpty);
        AppUtils.fadeOutView(textRecent);
        AppUtils.fadeOutView(textRecentMore);
        AppUtils.fadeOutView(recentRecyclerView);
    }

    @Override
    public void hideEmptyState()
    {
        AppUtils.fadeInView(textRecent);
        AppUtils.fadeInView(textRecentMore);
        AppUtils.fadeInView(recentRecyclerView);
        // The empty text is hidden at once rather than faded, while the other three views fade
        // back in.
        textEmpty.setVisibility(View.GONE);
    }

    @Override
    public void showLoading()
    {
        // Shows the progress ring, tints and rotates the fab and hides the HTTPS item until
        // loading ends.
        AppUtils.fadeInView(fabProgress);
        AppUtils.tintFabAccent(this, fab);
        AppUtils.rotateFabOpen(fab);
        updateHttpsMenu(false);
        // While loading, the fab's click is swapped for the cancel action. hideLoading and
        // showError restore it through updateFabClickListener.
        initFabClickListener();
    }

    @Override
    public void hideLoading()
    {
        // Restores the idle fab and shows the HTTPS item if the current address uses https, then
        // swaps the welcome and error panels for the two lists.
        updateFabClickListener();
        updateHttpsMenu(true);

        mainScrollView.setBackgroundColor(Color.TRANSPARENT);

        if (welcomeLayout.isShown())
            welcomeLayout.setVisibility(View.GONE);

        if (errorLayout.isShown())
            errorLayout.setVisibility(View.GONE);

        AppUtils.fadeOutView(spinKitMain);
        AppUtils.fadeOutViewDelayed(fabProgress, 100);

        AppUtils.fadeInGroup(recentLayout);
        AppUtils.fadeInGroup(latestLayout);
        // The fab turns green to mark a successful connection; showError tints it back to the
        // accent color.
        AppUtils.animateFabToGreen(this, fab);
        hideErrorSnackbar();
        AppUtils.resetFabRotation(fab);
    }

    public void scrollToTop()
    {
        // Has no null guard. It is called from onResume, which runs after onCreate has bound the
        // scroll view.
        mainScrollView.scrollTo(0, 0);
    }

    @Override
    public void scrollListsToStart()
    {
        // Unlike scrollToTop, this checks for null, and it also smooth-scrolls the recent list
        // back to its first item. The latest list is not moved.
        if (mainScrollView != null)
            mainScrollView.scrollTo(0, 0);

        if (recentRecyclerView != null)
            recentRecyclerView.smoothScrollToPosition(0);
    }

    public void collapseSearch()
    {
        if (searchView != null)
        {
            // Iconifies and collapses the search view. It does nothing until the options menu has
            // been created.
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }
    }
}
