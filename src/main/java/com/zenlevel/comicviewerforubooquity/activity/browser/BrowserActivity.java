/*
 * Shows a server's catalog as a breadcrumb path above either a folder list or a grid or list of
 * files. A presenter drives it and calls back through the BrowserView methods. onCreate creates
 * the presenter before any recycler, because every adapter is handed it, and onResume then asks
 * the presenter to load and restore the current level. Which recycler and adapter are active is
 * decided anew on each call by presenter.isCurrentFolderLink(). Theme and layout choices live in
 * static AppConfig fields. Theme switches relaunch the activity with the scroll state packed into
 * the intent under "KEY_RECYCLER_STATE", which restoreRecyclerState reads once and then removes.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.SpinKitView;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.search.SearchActivity;
import com.zenlevel.comicviewerforubooquity.adapter.BrowserAdapter;
import com.zenlevel.comicviewerforubooquity.adapter.BrowserRecyclerViewAdapter;
import com.zenlevel.comicviewerforubooquity.adapter.PathHeaderAdapter;
import com.zenlevel.comicviewerforubooquity.custom.CustomRecyclerView;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

public class BrowserActivity extends BaseActivity implements BrowserView {
    PathHeaderAdapter pathAdapter;
    /**
     * Static, so it is shared by every instance of this activity; saveRecyclerState and
     * restoreRecyclerState both overwrite it.
     */
    private static Bundle savedRecyclerState;

    @BindView(R.id.browser_folder_recycler_view) CustomRecyclerView folderRecyclerView;
    @BindView(R.id.browser_file_recycler_view) CustomRecyclerView fileRecyclerView;
    @BindView(R.id.browser_path_recyclerview) RecyclerView pathRecyclerView;
    @BindView(R.id.browser_path_scrollview) HorizontalScrollView pathScrollView;
    @BindView(R.id.appBarLayout) AppBarLayout appBarLayout;
    @BindView(R.id.spin_kit_browser) SpinKitView spinKitBrowser;
    @BindView(R.id.browser_layout_error) RelativeLayout browserError;
    @BindView(R.id.buttonPrevious) Button buttonPrevious;
    @BindView(R.id.buttonNext) Button buttonNext;
    @BindView(R.id.buttonBar) LinearLayout buttonBar;

    private BrowserAdapter fileAdapter;
    private GridLayoutManager gridLayoutManager3;
    private GridLayoutManager gridLayoutManager4;
    private LinearLayoutManager listLayoutManager;
    private LinearLayoutManager folderLayoutManager;
    private MenuItem layoutMenuItem;
    private MenuItem httpsMenuItem;
    private BrowserPresenter presenter;
    private BrowserRecyclerViewAdapter folderAdapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and orientation are applied before setupContentView inflates any layout, so the
        // inflated views pick them up.
        applyTheme();
        applyScreenOrientation();
        // Must come before the setup methods below, since each adapter is built with this
        // presenter.
        presenter = new BrowserPresenterImpl(this);
        setTitle(R.string.browse);
        setupContentView();
        // Binding needs the layout that setupContentView has just set; the @BindView fields are
        // null until this runs.
        ButterKnife.bind(this);
        setupToolbar();
        setupButtonStyle();
        setupFileRecycler();
        setupFolderRecycler();
        setupPathRecycler();
    }

    private void setupContentView() {
        // setFullScreen calls requestWindowFeature, which Android only accepts before content is
        // set, so it has to run before setContentView.
        if (AppConfig.immersiveBrowser) {
            setFullScreen();
            setContentView(R.layout.activity_browser_immersive);
        } else {
            setContentView(R.layout.activity_browser);
        }
        final DrawerLayout layout = findViewById(R.id.drawer_layout);
        // viewMode 0, 1 and 2 pick white, dark and OLED backgrounds; any other value leaves the
        // layout's own background.
        if (AppConfig.viewMode == 0) layout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        else if (AppConfig.viewMode == 1) layout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkWindowBackground));
        else if (AppConfig.viewMode == 2) {
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));
            // Only the OLED mode tints the empty-folder image, graying it against the dark
            // background.
            ImageView imageView = findViewById(R.id.browser_folder_image_error);
            imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Called on every resume so a search box left expanded does not show over the restored level.
     */
    private void collapseSearch() {
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }
    }

    private void setupPathRecycler() {
        pathAdapter = new PathHeaderAdapter(presenter);
        pathRecyclerView.setAdapter(pathAdapter);
        // Horizontal and not reversed, so breadcrumb entries run left to right.
        LinearLayoutManager layoutManager = new LinearLayoutManager(BrowserActivity.this, LinearLayoutManager.HORIZONTAL, false);
        pathRecyclerView.setLayoutManager(layoutManager);
    }

    private void setupFolderRecycler() {
        folderRecyclerView.setHasFixedSize(true);
        folderAdapter = new BrowserRecyclerViewAdapter(presenter);
        folderRecyclerView.setAdapter(folderAdapter);
        // Kept in a field so restoreRecyclerState can hand it the saved folder scroll state.
        folderLayoutManager = new LinearLayoutManager(BrowserActivity.this, LinearLayoutManager.VERTICAL, false);
        folderRecyclerView.setLayoutManager(folderLayoutManager);
    }

    private void setupFileRecycler() {
        fileRecyclerView.setHasFixedSize(true);
        // Both grid managers are built anew on each call, so calling this again from the layout
        // toggle replaces the old managers.
        fileAdapter = new BrowserAdapter(presenter);
        // Extra layout space keeps off-screen items ready while scrolling
        gridLayoutManager3 = new GridLayoutManager(BrowserActivity.this, 3) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // The value is in pixels and is the same for the 3- and 4-column grids.
                return 1500;
            }
        };
        gridLayoutManager4 = new GridLayoutManager(BrowserActivity.this, 4) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 1500;
            }
        };
        // layoutMode 0 gives a grid of 3 columns in portrait and 4 in landscape, and 1 gives a
        // single-column list. Any other value leaves whatever manager was set before.
        if (AppConfig.layoutMode == 0) {
            if (AppUtils.isPortrait(this)) {
                fileRecyclerView.setLayoutManager(gridLayoutManager3);
            } else {
                fileRecyclerView.setLayoutManager(gridLayoutManager4);
            }
        } else if (AppConfig.layoutMode == 1) {
            // listLayoutManager stays null until list mode has been set up once, so the identity
            // checks against it elsewhere fail before then.
            listLayoutManager = new LinearLayoutManager(this);
            fileRecyclerView.setLayoutManager(listLayoutManager);
        }
        fileRecyclerView.setAdapter(fileAdapter);
    }

    /**
     * Dark and OLED modes use the same white text and arrows; only light mode gets grey.
     */
    private void setupButtonStyle() {
        if (AppConfig.viewMode == 0) {
            buttonPrevious.setTextColor(ContextCompat.getColor(this, R.color.secondaryText));
            buttonPrevious.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_grey_24dp, 0, 0, 0);
            buttonNext.setTextColor(ContextCompat.getColor(this, R.color.secondaryText));
            buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_grey_24dp, 0);
        } else if (AppConfig.viewMode == 1) {
            buttonPrevious.setTextColor(ContextCompat.getColor(this, R.color.white));
            buttonPrevious.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_white_24dp, 0, 0, 0);
            buttonNext.setTextColor(ContextCompat.getColor(this, R.color.white));
            buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_white_24dp, 0);
        } else if (AppConfig.viewMode == 2) {
            buttonPrevious.setTextColor(ContextCompat.getColor(this, R.color.white));
            buttonPrevious.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_white_24dp, 0, 0, 0);
            buttonNext.setTextColor(ContextCompat.getColor(this, R.color.white));
            buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_white_24dp, 0);
        }
    }

    /**
     * The recycler must already have a layout manager. The same key is used for the inner bundle
     * and the intent extra, and restoreRecyclerState reads both.
     */
    private Bundle saveRecyclerState(CustomRecyclerView recyclerView) {
        savedRecyclerState = new Bundle();
        // The layout manager's own saved state holds the scroll position, so restoring it puts the
        // list back where it was.
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        savedRecyclerState.putParcelable("KEY_RECYCLER_STATE", listState);
        return savedRecyclerState;
    }

    private void enableButton(Button button) {
        // Full opacity and clickable; disableButton is the opposite, at alpha 0.2.
        button.setAlpha(1f);
        button.setClickable(true);
    }

    private void setButtonAction(Button button, final String link) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is passed as null and only the page link is used. The recycler to
                // scroll is looked up after openItem, so it matches whatever level the presenter
                // is now on.
                presenter.openItem(null, link);
                currentRecyclerView().scrollToPosition(0);
            }
        });
    }

    private void disableButton(Button button) {
        button.setAlpha(0.2f);
        button.setClickable(false);
    }

    private void updateHttpsMenu(boolean isHttps) {
        if (presenter.getServer() != null) {
            String ip = presenter.getServer().getIpAddress();
            if (httpsMenuItem != null) {
                if (isHttps) {
                    if (ip != null && !ip.isEmpty() && ip.toLowerCase().startsWith("https://")) {
                        if (!httpsMenuItem.isVisible()) httpsMenuItem.setVisible(true);
                    } else {
                        if (httpsMenuItem.isVisible()) httpsMenuItem.setVisible(false);
                    }
                } else {
                    if (httpsMenuItem.isVisible()) httpsMenuItem.setVisible(false);
                }
            }
        }
    }

    private void putRecyclerState(Intent intent) {
        // Saves the state of whichever recycler is active right now, so the relaunched screen
        // returns to the same scroll spot.
        if (currentRecyclerView() == folderRecyclerView) intent.putExtra("KEY_RECYCLER_STATE", saveRecyclerState(folderRecyclerView));
        else intent.putExtra("KEY_RECYCLER_STATE", saveRecyclerState(fileRecyclerView));
    }

    private void clearButtonAction(Button button) {
        // Swapping in an empty listener drops the old page link, so a stale link cannot be opened.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no-op: replaces any previous action
            }
        });
    }

    @Override public void clearItems() {
        // Refreshes only the adapter for the current level, chosen the same way as
        // currentRecyclerView.
        currentAdapter().notifyDataSetChanged();
    }

    @Override public void reloadCurrentLevel() {
        // The whole breadcrumb is redrawn, as in setPathPosition and notifyPathRemoved, whatever
        // position they are given.
        pathAdapter.notifyDataSetChanged();
    }

    public void showLayoutMenuItem() {
        // The null checks cover calls that arrive before onCreateOptionsMenu has set the menu
        // items.
        if (layoutMenuItem != null) layoutMenuItem.setVisible(true);
    }

    public void hideLayoutMenuItem() {
        if (layoutMenuItem != null && layoutMenuItem.isVisible()) layoutMenuItem.setVisible(false);
    }

    @Override public void updateNavigation() {
        currentRecyclerView().scrollToPosition(0);
    }

    public RecyclerView.Adapter currentAdapter() {
        // true means a file level, shown in the grid or list; false means the folder list.
        // currentRecyclerView must pick the same way or adapter and view would not match.
        return presenter.isCurrentFolderLink() ? fileAdapter : folderAdapter;
    }

    public RecyclerView currentRecyclerView() {
        return presenter.isCurrentFolderLink() ? fileRecyclerView : folderRecyclerView;
    }

    @Override public void scrollPathTo(final int x, final int y) {
        pathScrollView.smoothScrollTo(x, y);
    }

    @Override public void showSearchQuery(final String query) {
        if (searchView != null) {
            // Deferred with post until the view can take it. The field is checked again inside
            // because onCreateOptionsMenu may replace searchView before the runnable runs.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    if (searchView != null) {
                        searchView.onActionViewExpanded();
                        // false fills in the query without submitting it, so SearchActivity is not
                        // opened again; clearFocus then takes focus off the field.
                        searchView.setQuery(query, false);
                        searchView.clearFocus();
                    }
                }
            });
        }
    }

    /**
     * A null link means there is no such page, and its button is disabled.
     */
    @Override public void showPageLinks(String previous, String next) {
        if (previous != null) {
            setButtonAction(buttonPrevious, previous);
            enableButton(buttonPrevious);
        } else {
            // The clear must come before disableButton, because setOnClickListener makes a view
            // clickable again and disableButton then turns that off.
            clearButtonAction(buttonPrevious);
            disableButton(buttonPrevious);
        }
        if (next != null) {
            setButtonAction(buttonNext, next);
            enableButton(buttonNext);
        } else {
            clearButtonAction(buttonNext);
            disableButton(buttonNext);
        }
    }

    @Override public void notifyItemInserted(final int position) {
        currentAdapter().notifyItemInserted(position);
    }

    @Override
    public void showServer(ServerCredentials server) {
        setCredentials(server);
    }

    @Override
    public void setPathPosition(int position) {
        pathAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyPathRemoved(int position) {
        pathAdapter.notifyDataSetChanged();
    }

    @Override
    public void startActivityByMode() {
        // The activity relaunches itself with FLAG_ACTIVITY_CLEAR_TOP and carries the current
        // scroll state in the intent.
        super.startActivityByMode();

        Intent intent = new Intent(this, BrowserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        putRecyclerState(intent);

        startActivity(intent);
    }

    @Override
    public void setFullScreen() {
        // Removes the title and goes fullscreen, and lets the layout run under the navigation bar
        // with stable insets.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onBackPressed() {
        ComicItem item = presenter.getCurrentItem();
        boolean isGroupedFolder = false;
        // A grouped-by-folder listing is recognised by matching its title, content and subsection
        // link exactly; any null field counts as no match.
        if (item != null && item.getTitle() != null && item.getContent() != null && item.getLinkSubsection() != null) {
            isGroupedFolder = item.getTitle().equals("Folders") && item.getContent().equals("All comics grouped by folder.") && item.getLinkSubsection().equals("all?groupByFolder=true");
        }
        final DrawerLayout layout = findViewById(R.id.drawer_layout);
        // Back closes an open start drawer first, then an open end drawer, then an expanded search
        // box. Only after that does it navigate.
        if (layout != null && layout.isDrawerOpen(Gravity.START)) {
            layout.closeDrawer(Gravity.START);
        } else if (layout != null && layout.isDrawerOpen(GravityCompat.END)) {
            layout.closeDrawer(GravityCompat.END);
        } else if (searchView != null) {
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            } else {
                if (presenter.isAtFirstLevel()) {
                    // At the first level, a grouped-folder listing goes to MainActivity; any other
                    // first level uses default back handling. Deeper levels step up one level
                    // through the presenter.
                    if (isGroupedFolder) startActivity(new Intent(BrowserActivity.this, MainActivity.class));
                    else BrowserActivity.super.onBackPressed();
                } else {
                    presenter.goBack();
                }
            }
        } else {
            // The same navigation as the branch above, for when the menu has not made a search
            // view yet.
            if (presenter.isAtFirstLevel()) {
                if (isGroupedFolder) startActivity(new Intent(BrowserActivity.this, MainActivity.class));
                else BrowserActivity.super.onBackPressed();
            } else {
                presenter.goBack();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The action view can be null, so every use of searchView below and elsewhere is guarded.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchView != null) {
            ComponentName cn = new ComponentName(BrowserActivity.this, SearchActivity.class);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Submitting opens SearchActivity with the query under SearchManager.QUERY.
                // Returning true stops the SearchView's own submit handling.
                @Override public boolean onQueryTextSubmit(String query) {
                    Intent intent = new Intent(BrowserActivity.this, SearchActivity.class);
                    intent.putExtra(SearchManager.QUERY, query);
                    startActivity(intent);
                    return true;
                }

                // false leaves typing to the SearchView's default behaviour.
                @Override public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        Drawable search = menu.findItem(R.id.action_search).getIcon();
        if (search != null) {
            // mutate gives this icon its own state, so the white tint does not change other places
            // that share the drawable.
            search.mutate();
            search.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        httpsMenuItem = menu.findItem(R.id.action_https);
        Drawable https = menu.findItem(R.id.action_https).getIcon();
        if (https != null) {
            https.mutate();
            https.setColorFilter(ContextCompat.getColor(this, R.color.md_green_400), PorterDuff.Mode.SRC_ATOP);
        }
        layoutMenuItem = menu.findItem(R.id.action_layout);
        // The icon shows the current layoutMode: a grid icon for 0 and a list icon for 1.
        if (AppConfig.layoutMode == 0) layoutMenuItem.setIcon(R.drawable.ic_grid_on_black_24dp);
        else if (AppConfig.layoutMode == 1) layoutMenuItem.setIcon(R.drawable.ic_dehaze_black_24dp);
        // The layout toggle only matters for files, so it is hidden on folder levels.
        if (presenter.isCurrentFolderLink()) showLayoutMenuItem();
        else hideLayoutMenuItem();
        Drawable layout = menu.findItem(R.id.action_layout).getIcon();
        if (layout != null) {
            layout.mutate();
            layout.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        // Runs after searchView is assigned, since showSearchQuery does nothing while it is null.
        presenter.loadSearchQuery();

        // The first three items of the inflated menu are checked to match viewMode 0, 1 and 2.
        if (AppConfig.viewMode == 0) menu.getItem(0).setChecked(true);
        else if (AppConfig.viewMode == 1) menu.getItem(1).setChecked(true);
        else if (AppConfig.viewMode == 2) menu.getItem(2).setChecked(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = new Intent(this, BrowserActivity.class);
        // CLEAR_TASK with CLEAR_TOP starts the relaunched screen fresh, applying the new theme
        // from the start.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        switch (id) {
            case R.id.action_https:
                showHttpsInfo();
                break;
            case R.id.main_light_mode:
                putRecyclerState(intent);
                // At the root, the relaunch also carries "isFavoriteIntent" set to true.
                if (presenter.isAtRoot()) {
                    intent.putExtra("isFavoriteIntent", true);
                }
                // The static field is set before relaunching so the new instance sees the new
                // mode. It is also stored under "Setting_ViewMode" in the default preferences, and
                // apply writes that in the background.
                AppConfig.viewMode = 0;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(intent);
                break;
            case R.id.main_dark_mode:
                putRecyclerState(intent);
                if (presenter.isAtRoot()) {
                    intent.putExtra("isFavoriteIntent", true);
                }
                AppConfig.viewMode = 1;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(intent);
                break;
            case R.id.main_oled_mode:
                putRecyclerState(intent);
                if (presenter.isAtRoot()) {
                    intent.putExtra("isFavoriteIntent", true);
                }
                AppConfig.viewMode = 2;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(intent);
                break;
            case R.id.action_layout:
                // Stays 0 when on a folder level, where the file recycler is not touched.
                int scrollPosition = 0;
                // The mode toggles between 0 (grid) and 1 (list), and the icon changes to match.
                if (AppConfig.layoutMode == 0) {
                    AppConfig.layoutMode = 1;
                    item.setIcon(R.drawable.ic_dehaze_black_24dp);
                } else if (AppConfig.layoutMode == 1) {
                    AppConfig.layoutMode = 0;
                    item.setIcon(R.drawable.ic_grid_on_black_24dp);
                }
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.mutate();
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                // On a folder level only the mode and icon change; the file recycler keeps its
                // current manager.
                if (presenter.isCurrentFolderLink()) {
                    // The first visible item is read from whichever manager is in use before
                    // setupFileRecycler replaces it.
                    if (fileRecyclerView.getLayoutManager() == gridLayoutManager3) scrollPosition = gridLayoutManager3.findFirstVisibleItemPosition();
                    else if (fileRecyclerView.getLayoutManager() == gridLayoutManager4) scrollPosition = gridLayoutManager4.findFirstVisibleItemPosition();
                    else if (fileRecyclerView.getLayoutManager() == listLayoutManager) scrollPosition = listLayoutManager.findFirstVisibleItemPosition();

                    // Builds fresh managers for the new mode, so the old position has to be
                    // reapplied below.
                    setupFileRecycler();

                    // For example, if a 3-column grid showed item 12 first, the new list is
                    // scrolled to item 12. Position 0 is skipped because a new manager already
                    // starts there.
                    if (fileRecyclerView.getLayoutManager() == gridLayoutManager3) {
                        if (scrollPosition != 0) gridLayoutManager3.scrollToPosition(scrollPosition);
                    } else if (fileRecyclerView.getLayoutManager() == gridLayoutManager4) {
                        if (scrollPosition != 0) gridLayoutManager4.scrollToPosition(scrollPosition);
                    } else if (fileRecyclerView.getLayoutManager() == listLayoutManager) {
                        if (scrollPosition != 0) listLayoutManager.scrollToPosition(scrollPosition);
                    }
                }
                presenter.saveLayout();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        // Hands the presenter this activity's intent to record state before the activity leaves
        // the foreground.
        presenter.saveState(getIntent());
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // On each resume: collapse search, set the start mode, load the server from the intent,
        // reload, restore the current level, then clear the intent flag.
        collapseSearch();
        presenter.setStartMode();
        presenter.loadServer(getIntent());
        presenter.reloadFinished();
        presenter.restoreCurrent(getIntent());
        presenter.clearFlag(getIntent());
    }

    @Override
    public Context getContext() {
        return BrowserActivity.this;
    }

    @Override
    public void showLoading() {
        // Hides the error view and both recyclers while the spinner fades in. Both page buttons
        // are disabled until new links arrive.
        browserError.setVisibility(View.GONE);
        hideFileRecycler();
        hideFolderRecycler();
        AppUtils.fadeInView(spinKitBrowser);
        showPageLinks(null, null);
    }

    @Override
    public void hideLoading() {
        spinKitBrowser.setVisibility(View.GONE);
        // Each finished load rechecks whether the HTTPS item should show for the current server.
        updateHttpsMenu(true);
    }

    @Override
    public void showLoadError() {
        // A load failure leaves this screen for the disconnected main screen, passing along the
        // current server.
        AppUtils.openMainDisconnected(BrowserActivity.this, presenter.getServer());
    }

    @Override
    public void showEmptyMessage() {
        spinKitBrowser.setVisibility(View.GONE);
        hideFileRecycler();
        hideFolderRecycler();
        AppUtils.fadeInView(browserError);
        // Expands the app bar with animation so the error view is not partly hidden under a
        // collapsed toolbar.
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void hideEmptyMessage() {
        AppUtils.fadeOutView(browserError);
        // A folder link shows the file recycler and the layout toggle; anything else shows the
        // folder list and hides the toggle.
        if (presenter.isFolderLink(presenter.getCurrentItem())) {
            showLayoutMenuItem();
            showFileRecycler();
            hideFolderRecycler();
        } else {
            hideLayoutMenuItem();
            showFolderRecycler();
            hideFileRecycler();
        }
    }

    @Override
    public void restoreRecyclerState() {
        Intent intent = getIntent();
        // Does nothing unless a relaunch put state in the intent.
        if (intent.hasExtra("KEY_RECYCLER_STATE")) {
            if (currentRecyclerView() == folderRecyclerView) {
                // The extra holds the bundle from saveRecyclerState, and the same key is used
                // inside it for the layout-manager state.
                savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                Parcelable listState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                folderLayoutManager.onRestoreInstanceState(listState);
            } else {
                // The state is given to whichever file manager is in use now; if none of the three
                // matches, nothing is restored.
                if (fileRecyclerView.getLayoutManager() == gridLayoutManager3) {
                    savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                    Parcelable listState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                    gridLayoutManager3.onRestoreInstanceState(listState);
                } else if (fileRecyclerView.getLayoutManager() == gridLayoutManager4) {
                    savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                    Parcelable listState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                    gridLayoutManager4.onRestoreInstanceState(listState);
                } else if (fileRecyclerView.getLayoutManager() == listLayoutManager) {
                    savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                    Parcelable listState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                    listLayoutManager.onRestoreInstanceState(listState);
                }
            }
            // Removing the extra keeps later resumes from jumping back to this old position.
            intent.removeExtra("KEY_RECYCLER_STATE");
        }
    }

    public void showFolderRecycler() {
        folderRecyclerView.setVisibility(View.VISIBLE);
    }

    public void showFileRecycler() {
        fileRecyclerView.setVisibility(View.VISIBLE);
    }

    public void hideFileRecycler() {
        fileRecyclerView.setVisibility(View.GONE);
    }

    public void hideFolderRecycler() {
        folderRecyclerView.setVisibility(View.GONE);
    }
}
