/*
 * Shows one of three comic lists (favorites, recently viewed or latest books), chosen by a flag
 * extra on the launching intent. A BrowserContract presenter does the loading and calls back
 * through the BrowserView methods here to show the spinner, the empty view, inserted items and
 * restored scroll state. Favorites use the vertical folder list. Every other intent uses the file
 * list, laid out as a 3- or 4-column grid or a single column according to AppConfig.layoutMode.
 * Theme changes relaunch this same activity with the list flag and a saved scroll-state bundle,
 * which restoreRecyclerState applies once.
 */
package com.zenlevel.comicviewerforubooquity.activity.browser_custom;

import android.app.SearchManager;
import android.app.SearchableInfo;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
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
import com.zenlevel.comicviewerforubooquity.IntentConstants;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.search.SearchActivity;
import com.zenlevel.comicviewerforubooquity.adapter.BrowserCustomRecyclerViewAdapter;
import com.zenlevel.comicviewerforubooquity.adapter.CustomBrowserAdapter;
import com.zenlevel.comicviewerforubooquity.custom.CustomRecyclerView;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

/**
 * Layout and colours read the static AppConfig values: viewMode (0 light, 1 dark, 2 OLED, matching
 * the menu ids that set them) and layoutMode (0 grid, 1 list).
 */
public class BrowserCustomActivity extends BaseActivity implements BrowserView {

    /**
     * Filled by ButterKnife.bind in onCreate after setContentView, so the immersive and the normal
     * layout must both contain every id below.
     */
    @BindView(R.id.appBarLayout)                 AppBarLayout appBarLayout;
    @BindView(R.id.browser_path_scrollview)      HorizontalScrollView pathScrollView;
    @BindView(R.id.browser_folder_recycler_view) CustomRecyclerView folderRecyclerView;
    @BindView(R.id.browser_file_recycler_view)   CustomRecyclerView fileRecyclerView;
    @BindView(R.id.spin_kit_browser)             SpinKitView spinKitBrowser;
    @BindView(R.id.browser_layout_error)         RelativeLayout browserError;
    @BindView(R.id.buttonPrevious)               Button buttonPrevious;
    @BindView(R.id.buttonNext)                   Button buttonNext;
    @BindView(R.id.buttonBar)                    LinearLayout buttonBar;

    /**
     * Both grid managers are recreated on each setupFileRecycler call. restoreRecyclerState and
     * the layout toggle find which manager is active by comparing references with these fields.
     */
    private GridLayoutManager fileGridLayoutManager3;
    private GridLayoutManager fileGridLayoutManager4;
    private LinearLayoutManager folderLayoutManager;
    /**
     * Created only when layoutMode is 1, so it stays null until the list layout has been built at
     * least once.
     */
    private LinearLayoutManager fileListLayoutManager;
    /**
     * Static, so it is shared by every instance of the activity. It only ever holds the latest
     * bundle written by saveRecyclerState or read back in restoreRecyclerState.
     */
    private static Bundle savedRecyclerState;
    private CustomBrowserAdapter fileAdapter;
    private BrowserCustomRecyclerViewAdapter folderAdapter;
    private BrowserContract presenter;
    /**
     * Null until onCreateOptionsMenu runs, and null afterwards if the search action view is not a
     * SearchView, so every user checks it first.
     */
    private SearchView searchView;
    /**
     * Both menu items are null until onCreateOptionsMenu looks them up, which is why the show and
     * hide helpers check them.
     */
    private MenuItem layoutMenuItem;
    private MenuItem httpsMenuItem;

    /**
     * In immersive mode the window flags are set before setContentView, because
     * requestWindowFeature is only allowed before content is added. The background follows
     * viewMode, and OLED also greys the error icon. Any other viewMode keeps the layout's own
     * background.
     */
    private void initLayout() {
        if (AppConfig.immersiveBrowser) {
            setFullScreen();
            setContentView(R.layout.activity_browser_immersive);
        } else {
            setContentView(R.layout.activity_browser);
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (AppConfig.viewMode == 0) {
            drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } else if (AppConfig.viewMode == 1) {
            drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkWindowBackground));
        } else if (AppConfig.viewMode == 2) {
            drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.oledColorPrimary));
            ImageView errorView = findViewById(R.id.browser_folder_image_error);
            errorView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

        // The path bar is hidden whenever the inflated layout contains it.
        HorizontalScrollView scrollView = findViewById(R.id.browser_path_scrollview);

        if (scrollView != null) {
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the search field to its icon state. onResume calls this so that a search left open
     * is closed when the screen comes back.
     */
    private void collapseSearch() {
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Folder list used for favorites: vertical and fixed size, with an adapter built around the
     * presenter.
     */
    private void setupFolderRecycler() {
        folderRecyclerView.setHasFixedSize(true);
        folderAdapter = new BrowserCustomRecyclerViewAdapter(presenter);
        folderRecyclerView.setAdapter(folderAdapter);
        folderLayoutManager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        folderRecyclerView.setLayoutManager(folderLayoutManager);
    }

    /**
     * Each call creates a fresh adapter and fresh managers, so the layout toggle can call it again
     * to swap layouts. Any scroll position must be read before calling it.
     */
    private void setupFileRecycler() {
        fileRecyclerView.setHasFixedSize(true);
        fileAdapter = new CustomBrowserAdapter(presenter);
        fileRecyclerView.setAdapter(fileAdapter);
        fileGridLayoutManager3 = new GridLayoutManager(this, 3) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Asks the grid to lay out 1500 extra pixels beyond the visible area, so rows just
                // off screen are bound before the user scrolls to them.
                final int EXTRA_LAYOUT_SPACE = 1500;
                return EXTRA_LAYOUT_SPACE;
            }
        };

        fileGridLayoutManager4 = new GridLayoutManager(this, 4) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                final int EXTRA_LAYOUT_SPACE = 1500;
                return EXTRA_LAYOUT_SPACE;
            }
        };

        // The number of grid columns follows orientation: 3 in portrait, 4 in landscape. A
        // layoutMode other than 0 or 1 sets no manager and leaves whatever the view already had.
        if (AppConfig.layoutMode == 0) {
            if (AppUtils.isPortrait(this)) {
                fileRecyclerView.setLayoutManager(fileGridLayoutManager3);
            } else {
                fileRecyclerView.setLayoutManager(fileGridLayoutManager4);
            }
        } else if (AppConfig.layoutMode == 1) {
            fileListLayoutManager = new LinearLayoutManager(this);
            fileRecyclerView.setLayoutManager(fileListLayoutManager);
        }
    }

    /**
     * viewMode 0 gives grey text and arrows; viewMode 1 and 2 both give white.
     */
    private void applyButtonTheme() {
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

        // The listener is set before dimming because setOnClickListener makes a view clickable
        // again. dimButton then turns that off, so after every call, including the one from
        // showLoading, both buttons are at 20% alpha and unclickable.
        setNoOpClickListener(buttonPrevious);
        dimButton(buttonPrevious);
        setNoOpClickListener(buttonNext);
        dimButton(buttonNext);
    }

    /**
     * Replaces the static bundle with the current layout manager's state under KEY_RECYCLER_STATE.
     * The view must already have a layout manager.
     */
    private Bundle saveRecyclerState(CustomRecyclerView customRecyclerView) {
        savedRecyclerState = new Bundle();
        Parcelable recyclerState = customRecyclerView.getLayoutManager().onSaveInstanceState();
        savedRecyclerState.putParcelable("KEY_RECYCLER_STATE", recyclerState);

        return savedRecyclerState;
    }

    private void setNoOpClickListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void dimButton(Button button) {
        button.setAlpha(0.2f);
        button.setClickable(false);
    }

    private void updateHttpsMenuVisibility(boolean enable) {
        if (presenter.getServerConfig() != null) {
            String serverUrl = presenter.getServerConfig().getIpAddress();

            if (httpsMenuItem != null) {
                if (enable) {
                    if (serverUrl != null && !serverUrl.isEmpty() && serverUrl.toLowerCase().startsWith("https://")) {
                        if (!httpsMenuItem.isVisible()) {
                            httpsMenuItem.setVisible(true);
                        }
                    } else {
                        if (httpsMenuItem.isVisible()) {
                            httpsMenuItem.setVisible(false);
                        }
                    }
                } else {
                    if (httpsMenuItem.isVisible()) {
                        httpsMenuItem.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * An intent carrying none of the three flags keeps the default title.
     */
    private void setListTitle(Intent intent) {
        if (presenter.isFavoriteIntent(intent)) {
            setTitle(R.string.favorites);
        } else if (presenter.isRecentIntent(intent)) {
            setTitle(R.string.recently_viewed);
        } else if (presenter.isLatestIntent(intent)) {
            setTitle(R.string.latest_books);
        }
    }

    /**
     * Stores the scroll state of whichever list is active for the current intent, so the
     * relaunched activity can restore it.
     */
    private void putRecyclerState(Intent intent) {
        if (currentRecyclerView() == folderRecyclerView) {
            intent.putExtra("KEY_RECYCLER_STATE", saveRecyclerState(folderRecyclerView));
        } else {
            intent.putExtra("KEY_RECYCLER_STATE", saveRecyclerState(fileRecyclerView));
        }
    }

    @Override
    public void showFileRecycler() {
        AppUtils.fadeInView(fileRecyclerView);
    }

    @Override
    public void hideFileRecycler() {
        AppUtils.fadeOutView(fileRecyclerView);
    }

    @Override
    public void onDefaultPageLoaded() {
        // Refreshes the whole active list: the folder list for favorites, the file list otherwise.
        currentAdapter().notifyDataSetChanged();
    }

    @Override
    public void showViewModeButton() {
        if (layoutMenuItem != null) {
            layoutMenuItem.setVisible(true);
        }
    }

    @Override
    public void hideViewModeButton() {
        if (layoutMenuItem != null) {
            if (layoutMenuItem.isVisible()) {
                layoutMenuItem.setVisible(false);
            }
        }
    }

    public RecyclerView.Adapter currentAdapter() {
        // Favorites map to the folder adapter. Recent, latest and unflagged intents all map to the
        // file adapter, and currentRecyclerView applies the same rule.
        return presenter.isFavoriteIntent(getIntent()) ? folderAdapter : fileAdapter;
    }

    public RecyclerView currentRecyclerView() {
        return presenter.isFavoriteIntent(getIntent()) ? folderRecyclerView : fileRecyclerView;
    }

    @Override
    public void setSearchQuery(final String query) {
        if (searchView != null) {
            // Posted so it runs after the view's pending work; the runnable checks the field again
            // because it runs later. setQuery with false fills in the text without submitting it,
            // and clearFocus leaves the field expanded but unfocused.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    if (searchView != null) {
                        searchView.onActionViewExpanded();
                        searchView.setQuery(query, false);
                        searchView.clearFocus();
                    }
                }
            });
        }
    }

    @Override
    public void onItemLoaded(int position) {
        // Animates a single insertion at the given index of the active adapter instead of a full
        // refresh.
        currentAdapter().notifyItemInserted(position);
    }

    @Override
    public void setServerCredentials(ServerCredentials serverCredentials) {
        setCredentials(serverCredentials);
    }

    @Override
    public void startActivityByMode() {
        // After the base class handles the mode, this restarts the activity with the same list
        // flag and the current scroll state. The new instance runs onCreate with the current
        // AppConfig values, and restoreRecyclerState can then reapply the position.
        super.startActivityByMode();
        Intent intent = new Intent(this, BrowserCustomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (presenter.isFavoriteIntent(getIntent())) {
            intent.putExtra(IntentConstants.favoriteBaseKey, true);
        } else if (presenter.isRecentIntent(getIntent())) {
            intent.putExtra(IntentConstants.recentBaseKey, true);
        } else if (presenter.isLatestIntent(getIntent())) {
            intent.putExtra(IntentConstants.latestBaseKey, true);
        }

        putRecyclerState(intent);
        startActivity(intent);
    }

    @Override
    public void setFullScreen() {
        // Called from initLayout before setContentView; requestWindowFeature fails once content
        // exists, so calling this later would throw.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer (start side before end side), then collapses an
        // expanded search, and only otherwise opens MainActivity. super is never called, so back
        // alone does not finish this activity.
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else if (searchView != null) {
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Order matters. Theme and orientation come before the layout is inflated. The presenter must
     * exist before setListTitle and the adapters. Binding must follow setContentView and
     * precede the setup calls that use bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        applyScreenOrientation();
        initLayout();
        presenter = new BrowserPresenter(this);
        setListTitle(getIntent());
        ButterKnife.bind(this);
        
        setupToolbar();
        applyButtonTheme();
        setupFileRecycler();
        setupFolderRecycler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view may not be a SearchView, so the steps that follow check for null.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        if (searchView != null) {
            // Suggestions use SearchActivity's searchable info. Submitting starts SearchActivity
            // with the query under SearchManager.QUERY, while returning false from
            // onQueryTextChange leaves typing to the default handling.
            ComponentName componentName = new ComponentName(this, SearchActivity.class);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(componentName);
            searchView.setSearchableInfo(searchableInfo);
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent intent = new Intent(BrowserCustomActivity.this, SearchActivity.class);
                    intent.putExtra(SearchManager.QUERY, query);
                    startActivity(intent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        //set search menu item to white
        Drawable searchIcon = menu.findItem(R.id.action_search).getIcon();
        if (searchIcon != null) {
            // mutate gives this icon its own drawable state, so the tint does not reach other uses
            // of the same resource.
            searchIcon.mutate();
            searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        //show https menu item only for https servers
        httpsMenuItem = menu.findItem(R.id.action_https);
        // Runs now that httpsMenuItem exists; hideProgressBar repeats the check each time loading
        // ends.
        updateHttpsMenuVisibility(true);

        //set https menu item to green
        Drawable lockIcon = menu.findItem(R.id.action_https).getIcon();
        if (lockIcon != null) {
            lockIcon.mutate();
            lockIcon.setColorFilter(ContextCompat.getColor(this, R.color.md_green_400), PorterDuff.Mode.SRC_ATOP);
        }

        // layoutMenuItem must be assigned before showViewModeButton or hideViewModeButton, because
        // both ignore a null item.
        layoutMenuItem = menu.findItem(R.id.action_layout);

        // The icon shows the current layout: grid for 0, lines for 1.
        if (AppConfig.layoutMode == 0) {
            layoutMenuItem.setIcon(R.drawable.ic_grid_on_black_24dp);
        } else if (AppConfig.layoutMode == 1) {
            layoutMenuItem.setIcon(R.drawable.ic_dehaze_black_24dp);
        }

        // Only the recent and latest lists can switch layout. The non-short-circuit | evaluates
        // both checks, and either one is enough to show the item.
        if (presenter.isRecentIntent(getIntent()) | presenter.isLatestIntent(getIntent())) {
            showViewModeButton();
        } else {
            hideViewModeButton();
        }

        //set layout menu item to white
        Drawable layoutIcon = menu.findItem(R.id.action_layout).getIcon();
        if (layoutIcon != null) {
            layoutIcon.mutate();
            layoutIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        /*
            # PRESENTER
        */
        presenter.loadSearchIntent();

        // Checks the menu item whose index equals viewMode. This relies on the first three items
        // of R.menu.main being the light, dark and OLED entries in that order.
        if (AppConfig.viewMode == 0) {
            menu.getItem(0).setChecked(true);
        } else if (AppConfig.viewMode == 1) {
            menu.getItem(1).setChecked(true);
        } else if (AppConfig.viewMode == 2) {
            menu.getItem(2).setChecked(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int position = 0;

        // The relaunch intent is built for every item, but only the three theme choices start it.
        Intent intent = new Intent(this, BrowserCustomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (presenter.isFavoriteIntent(getIntent())) {
            intent.putExtra(IntentConstants.favoriteBaseKey, true);
        } else if (presenter.isRecentIntent(getIntent())) {
            intent.putExtra(IntentConstants.recentBaseKey, true);
        } else if (presenter.isLatestIntent(getIntent())) {
            intent.putExtra(IntentConstants.latestBaseKey, true);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch (id) {
            case R.id.action_https:
                showHttpsInfo();
                break;
            case R.id.main_light_mode:
                // Scroll state is saved before the switch. The new viewMode is stored as
                // Setting_ViewMode with apply, which writes in the background, and the relaunch
                // then shows the new theme.
                putRecyclerState(intent);
                AppConfig.viewMode = 0;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(intent);
                break;
            case R.id.main_dark_mode:
                putRecyclerState(intent);
                AppConfig.viewMode = 1;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(intent);
                break;
            case R.id.main_oled_mode:
                putRecyclerState(intent);
                AppConfig.viewMode = 2;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(intent);
                break;
            case R.id.action_layout:
                // Toggles between 0 (grid) and 1 (list); any other value is left unchanged.
                if (AppConfig.layoutMode == 0) {
                    AppConfig.layoutMode = 1;
                    item.setIcon(R.drawable.ic_dehaze_black_24dp);

                } else if (AppConfig.layoutMode == 1) {
                    AppConfig.layoutMode = 0;
                    item.setIcon(R.drawable.ic_grid_on_black_24dp);
                }

                /*
                    # MENU - LAYOUT
                 */

                Drawable layoutIcon = item.getIcon();
                // The icon just set carries no tint, so it is mutated and tinted white again.
                if (layoutIcon != null) {
                    layoutIcon.mutate();
                    layoutIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                // Only recent and latest use the file list, so only they rebuild it. The first
                // visible index is read from the active manager before setupFileRecycler replaces
                // it, then applied to the new manager. For example, item 12 visible in a 3-column
                // grid stays in view after switching to the list. Index 0 is skipped because a new
                // manager already starts at the top.
                if (presenter.isRecentIntent(getIntent()) | presenter.isLatestIntent(getIntent())) {
                    if (fileRecyclerView.getLayoutManager() == fileGridLayoutManager3) {
                        position = fileGridLayoutManager3.findFirstVisibleItemPosition();
                    } else if (fileRecyclerView.getLayoutManager() == fileGridLayoutManager4) {
                        position = fileGridLayoutManager4.findFirstVisibleItemPosition();
                    } else if (fileRecyclerView.getLayoutManager() == fileListLayoutManager) {
                        position = fileListLayoutManager.findFirstVisibleItemPosition();
                    }

                    setupFileRecycler();

                    if (fileRecyclerView.getLayoutManager() == fileGridLayoutManager3) {
                        if (position != 0) {
                            fileGridLayoutManager3.scrollToPosition(position);
                        }
                    } else if (fileRecyclerView.getLayoutManager() == fileGridLayoutManager4) {
                        if (position != 0) {
                            fileGridLayoutManager4.scrollToPosition(position);
                        }
                    } else if (fileRecyclerView.getLayoutManager() == fileListLayoutManager) {
                        if (position != 0) {
                            fileListLayoutManager.scrollToPosition(position);
                        }
                    }
                }

                // Called on every toggle, after AppConfig.layoutMode holds the new value.
                presenter.saveLayout();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Runs on every pause with the same intent that onResume passes back to loadServerConfig.
        presenter.saveServerConfig(getIntent());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the steps run in this order: collapse the search, set the start mode, load the
        // server config for this intent, and reload the finished state. The intent is dispatched
        // last, after the config has been loaded.
        collapseSearch();
        presenter.setStartMode();
        presenter.loadServerConfig(getIntent());
        presenter.reloadFinished();
        presenter.dispatchIntent(getIntent());
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading() {
        // Hides the error view and both lists before the spinner fades in. applyButtonTheme dims
        // the paging buttons again for each load.
        browserError.setVisibility(View.GONE);
        hideFileRecycler();
        hideFolderRecycler();
        AppUtils.fadeInView(spinKitBrowser);
        applyButtonTheme();
    }

    @Override
    public void hideProgressBar() {
        spinKitBrowser.setVisibility(View.GONE);
        // The lock item's visibility is recomputed from the current server config each time
        // loading ends.
        updateHttpsMenuVisibility(true);
    }

    @Override
    public void showLoadError() {
        AppUtils.openMainDisconnected(this, presenter.getServerConfig());
    }

    @Override
    public void showEmptyView() {
        // The error layout replaces the spinner and both lists. The app bar expands with animation
        // so the toolbar shows above the empty view.
        spinKitBrowser.setVisibility(View.GONE);
        hideFileRecycler();
        hideFolderRecycler();
        AppUtils.fadeInView(browserError);
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void hideEmptyView() {
        AppUtils.fadeOutView(browserError);
    }

    @Override
    public void restoreRecyclerState() {
        // Applies a saved scroll state once. The bundle's parcelable goes to the folder manager
        // for favorites, and otherwise to whichever file manager is active, matched by reference.
        // If no file manager matches, the state is dropped. The extra is then removed from the
        // activity's intent, so later calls, for example after another onResume, do nothing.
        Intent intent = getIntent();
        if (intent.hasExtra("KEY_RECYCLER_STATE")) {
            if (currentRecyclerView() == folderRecyclerView) {
                savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                Parcelable recyclerState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                folderLayoutManager.onRestoreInstanceState(recyclerState);
            } else if (fileRecyclerView.getLayoutManager() == fileGridLayoutManager3) {
                savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                Parcelable recyclerState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                fileGridLayoutManager3.onRestoreInstanceState(recyclerState);
            } else if (fileRecyclerView.getLayoutManager() == fileGridLayoutManager4) {
                savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                Parcelable recyclerState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                fileGridLayoutManager4.onRestoreInstanceState(recyclerState);
            } else if (fileRecyclerView.getLayoutManager() == fileListLayoutManager) {
                savedRecyclerState = getIntent().getBundleExtra("KEY_RECYCLER_STATE");
                Parcelable recyclerState = savedRecyclerState.getParcelable("KEY_RECYCLER_STATE");
                fileListLayoutManager.onRestoreInstanceState(recyclerState);
            }
            intent.removeExtra("KEY_RECYCLER_STATE");
        }
    }

    @Override
    public void scrollToTop() {
        currentRecyclerView().scrollToPosition(0);
    }

    @Override
    public void onListCleared() {
        // Setting the same adapter again makes the view discard its current item views and bind
        // them afresh.
        currentRecyclerView().setAdapter(currentAdapter());
    }

    @Override
    public void hideFolderRecycler() {
        AppUtils.fadeOutView(folderRecyclerView);
    }

    @Override
    public void showFolderRecycler() {
        AppUtils.fadeInView(folderRecyclerView);
    }
}
