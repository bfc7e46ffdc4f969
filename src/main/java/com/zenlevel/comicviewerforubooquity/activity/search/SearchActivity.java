/*
 * Shows search results in a list and drives a SearchPresenter through the SearchScreen methods.
 * onCreate sets theme, orientation and layout, then creates the presenter, binds views and builds
 * the list. onResume hands the Intent to the presenter, which calls back to show the spinner, the
 * error view, the list and the previous/next page buttons. The static AppConfig fields viewMode,
 * layoutMode and immersiveBrowser are shared state read across the screen. A theme change or a
 * restart through startActivityByMode relaunches this activity with an Intent that carries the
 * current query and the saved list state.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.SpinKitView;
import com.zenlevel.comicviewerforubooquity.AppConfig;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.activity.BaseActivity;
import com.zenlevel.comicviewerforubooquity.adapter.SearchAdapter;
import com.zenlevel.comicviewerforubooquity.custom.CustomRecyclerView;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

public class SearchActivity extends BaseActivity implements SearchScreen {

    @BindView(R.id.appBarLayout) AppBarLayout appBarLayout;
    @BindView(R.id.browser_path_scrollview) HorizontalScrollView pathScrollView;
    @BindView(R.id.browser_file_recycler_view) CustomRecyclerView fileRecyclerView;
    @BindView(R.id.spin_kit_browser) SpinKitView spinKitBrowser;
    @BindView(R.id.browser_layout_error) RelativeLayout browserError;
    @BindView(R.id.buttonPrevious) Button buttonPrevious;
    @BindView(R.id.buttonNext) Button buttonNext;
    @BindView(R.id.buttonBar) LinearLayout buttonBar;
    /**
     * These are replaced on every setupRecyclerView call. onOptionsItemSelected compares them by
     * identity with the installed manager to find which one is active.
     */
    private GridLayoutManager portraitLayoutManager, landscapeLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Typed as SearchView2 but holds a SearchPresenter from onCreate on. It is null before that,
     * so anything that uses it must run after onCreate.
     */
    private SearchView2 presenter;
    private SearchAdapter adapter;
    /**
     * Both stay null until onCreateOptionsMenu, so updateHttpsMenu and showLayoutMenuItem check
     * for null first.
     */
    private MenuItem httpsMenuItem, layoutMenuItem;
    /**
     * Static, so every instance shares it, and each saveRecyclerState call overwrites it.
     */
    private static Bundle savedState;
    /**
     * Assigned in onCreateOptionsMenu and may be null before that, so every use checks it first.
     */
    private SearchView searchView;

    private void initLayout() {
        // setFullScreen calls requestWindowFeature, which Android accepts only before content is
        // set, so it must come before setContentView.
        if (AppConfig.immersiveBrowser) {
            setFullScreen();
            setContentView(R.layout.activity_browser_immersive);
        } else {
            setContentView(R.layout.activity_browser);
        }
        // Looked up by id because ButterKnife has not bound fields yet at this point in onCreate.
        // The path bar is hidden on this screen.
        HorizontalScrollView scrollView = findViewById(R.id.browser_path_scrollview);
        if (scrollView != null) scrollView.setVisibility(View.GONE);
    }

    private void collapseSearchView() {
        if (searchView != null) {
            // Called from onResume, so a returning screen starts with the search field collapsed.
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Also called when the layout is toggled. Each call builds a new adapter and new managers, so
     * the old ones are dropped. Grids use 3 columns in portrait and 4 in landscape. A layoutMode
     * other than 0 or 1 sets no manager.
     */
    private void setupRecyclerView() {
        fileRecyclerView.setHasFixedSize(true);
        // The adapter takes the presenter, so presenter must already be set.
        adapter = new SearchAdapter(presenter);

        // Extra layout space keeps off-screen items laid out ahead of scrolling
        portraitLayoutManager = new GridLayoutManager(SearchActivity.this, 3) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 1500;
            }
        };

        landscapeLayoutManager = new GridLayoutManager(SearchActivity.this, 4) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 1500;
            }
        };

        if (AppConfig.layoutMode == 0) {
            if (AppUtils.isPortrait(SearchActivity.this)) {
                fileRecyclerView.setLayoutManager(portraitLayoutManager);
            } else {
                fileRecyclerView.setLayoutManager(landscapeLayoutManager);
            }
        } else if (AppConfig.layoutMode == 1) {
            // Only mode 1 creates a linear manager. In mode 0 this field keeps any earlier
            // instance, which never equals the newly installed grid manager.
            linearLayoutManager = new LinearLayoutManager(SearchActivity.this);
            fileRecyclerView.setLayoutManager(linearLayoutManager);
        }

        fileRecyclerView.setAdapter(adapter);
    }

    private void updateButtonStyles() {
        // Mode 0 uses grey text and arrows; modes 1 and 2 both use white. Any other value leaves
        // the button styles unchanged.
        if (AppConfig.viewMode == 0) {
            buttonPrevious.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.secondaryText));
            buttonPrevious.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_grey_24dp, 0, 0, 0);
            buttonNext.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.secondaryText));
            buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_grey_24dp, 0);

        } else if (AppConfig.viewMode == 1) {
            buttonPrevious.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.white));
            buttonPrevious.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_white_24dp, 0, 0, 0);
            buttonNext.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.white));
            buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_white_24dp, 0);

        } else if (AppConfig.viewMode == 2) {
            buttonPrevious.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.white));
            buttonPrevious.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_white_24dp, 0, 0, 0);
            buttonNext.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.white));
            buttonNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward_white_24dp, 0);
        }
    }

    private Bundle saveRecyclerState(CustomRecyclerView fileRecyclerView) {
        // The layout manager's state goes under "KEY_RECYCLER_STATE", the same key
        // putRecyclerState uses for the Intent extra. The returned bundle is the same object now
        // held in the static field.
        savedState = new Bundle();
        Parcelable listState = fileRecyclerView.getLayoutManager().onSaveInstanceState();
        savedState.putParcelable("KEY_RECYCLER_STATE", listState);
        return savedState;
    }

    private void enableButton(Button button) {
        // Full opacity plus clickable is the enabled look. disableButton pairs 0.2 alpha with not
        // clickable.
        button.setAlpha(1.0F);
        button.setClickable(true);
    }

    private void bindButtonClick(Button button, final String query) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The query passed is the page URL given to showPageLinks. Scrolling to position 0
                // makes the new page start at the top.
                presenter.searchFor(null, query);
                getRecyclerView().scrollToPosition(0);
            }
        });
    }

    private void disableButton(Button button) {
        button.setAlpha(0.2F);
        button.setClickable(false);
    }

    private void updateHttpsMenu(boolean show) {
        if (presenter.getCredentials() != null) {
            String ipAddress = presenter.getCredentials().getIpAddress();
            if (httpsMenuItem != null) {
                if (show) {
                    if (ipAddress != null && !ipAddress.isEmpty() && ipAddress.toLowerCase().startsWith("https://")) {
                        if (!httpsMenuItem.isVisible()) httpsMenuItem.setVisible(true);
                    } else if (httpsMenuItem.isVisible()) {
                        httpsMenuItem.setVisible(false);
                    }
                } else if (httpsMenuItem.isVisible()) {
                    httpsMenuItem.setVisible(false);
                }
            }
        }
    }

    private void putRecyclerState(Intent intent) {
        // Uses the state of whichever layout manager is installed now.
        intent.putExtra("KEY_RECYCLER_STATE", saveRecyclerState(fileRecyclerView));
    }

    private void clearButtonClick(Button button) {
        // Replaces the listener for an earlier page link, so a disabled button can't still open
        // that page.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //do nothing of course...  no link available
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return fileRecyclerView;
    }

    @Override
    public void showProgress(int progress, int max) {
        // Each progress step announces one inserted item at index progress, instead of rebinding
        // the whole list.
        getAdapter().notifyItemInserted(progress);
    }

    @Override
    public void showQuery(final String query) {
        if (searchView != null) {
            // Deferred with post so it runs on the view's queue. The inner null check covers
            // searchView changing before the runnable runs.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    if (searchView != null) {
                        searchView.onActionViewExpanded();
                        // Passing false keeps the query from being submitted. Submitting would
                        // fire onQueryTextSubmit and relaunch this screen again.
                        searchView.setQuery(query, false);
                        // Clearing focus leaves the restored query visible without keeping the
                        // field focused.
                        searchView.clearFocus();
                    }
                }
            });
        }
    }

    @Override
    public void showPageLinks(String previousUrl, String nextUrl) {
        // A null URL means there is no page in that direction.
        if (previousUrl != null) {
            bindButtonClick(buttonPrevious, previousUrl);
            enableButton(buttonPrevious);
        } else {
            // The listener is set before disableButton because View.setOnClickListener makes a
            // view clickable again; the reverse order would leave the button clickable.
            clearButtonClick(buttonPrevious);
            disableButton(buttonPrevious);
        }

        if (nextUrl != null) {
            bindButtonClick(buttonNext, nextUrl);
            enableButton(buttonNext);
        } else {
            clearButtonClick(buttonNext);
            disableButton(buttonNext);
        }
    }

    @Override
    public void showCredentials(ServerCredentials credentials) {
        setCredentials(credentials);
    }

    /**
     * Restarts this screen with the current query and list position
     */
    @Override
    public void startActivityByMode() {
        super.startActivityByMode();
        Intent restartIntent = new Intent(SearchActivity.this, SearchActivity.class);
        // The relaunch reuses the query from the presenter and the list state saved by
        // putRecyclerState.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartIntent.putExtra(SearchManager.QUERY, presenter.getQuery());
        putRecyclerState(restartIntent);
        startActivity(restartIntent);
    }

    @Override
    public void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lays content out as if the navigation bar were hidden, so its area stays stable when
        // system bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onBackPressed() {
        // Looked up on each press; it is null if the current layout has no drawer. Back first
        // closes the start drawer, then the end drawer, then an expanded search field, and only
        // then leaves the screen.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else if (searchView != null) {
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: theme and layout before views exist, then the presenter, because SearchAdapter
     * needs it. ButterKnife must bind before the buttons and list are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        applyScreenOrientation();
        initLayout();
        presenter = new SearchPresenter(this);
        setTitle(R.string.search);
        ButterKnife.bind(this);
        setupToolbar();
        updateButtonStyles();
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The action view of the search item becomes the searchView field used by showQuery,
        // onBackPressed and collapseSearchView.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchView != null) {
            ComponentName componentName = new ComponentName(this, SearchActivity.class);
            // Search settings come from this activity's own component entry.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
            searchView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting opens this screen again with the new query. Returning true keeps
                    // the SearchView from starting its own search as well.
                    Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(SearchManager.QUERY, query);
                    startActivity(intent);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Returning false leaves text changes to the SearchView's default handling.
                    return false;
                }
            });
        }

        Drawable icon = menu.findItem(R.id.action_search).getIcon();
        if (icon != null) {
            // mutate keeps the color filter off other users of the same drawable.
            icon.mutate();
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // Its visibility is set later by updateHttpsMenu when hideLoading runs.
        httpsMenuItem = menu.findItem(R.id.action_https);
        Drawable httpsIcon = menu.findItem(R.id.action_https).getIcon();
        if (httpsIcon != null) {
            httpsIcon.mutate();
            httpsIcon.setColorFilter(ContextCompat.getColor(SearchActivity.this, R.color.md_green_400), PorterDuff.Mode.SRC_ATOP);
        }

        layoutMenuItem = menu.findItem(R.id.action_layout);

        // The icon matches the current layout: grid for mode 0, lines for mode 1.
        if (AppConfig.layoutMode == 0) {
            layoutMenuItem.setIcon(R.drawable.ic_grid_on_black_24dp);
        } else if (AppConfig.layoutMode == 1) {
            layoutMenuItem.setIcon(R.drawable.ic_dehaze_black_24dp);
        }

        // Runs here because layoutMenuItem was null until the line above.
        showLayoutMenuItem();

        Drawable iconLayout = menu.findItem(R.id.action_layout).getIcon();
        if (iconLayout != null) {
            iconLayout.mutate();
            iconLayout.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // Runs once the menu fields above are set; showQuery and updateHttpsMenu do nothing while
        // those fields are null.
        presenter.loadSearchIntent();

        // The item index equals viewMode, so the first three menu items are treated as the mode
        // choices.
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
        int layoutPosition = 0;

        // Built for every selection but started only in the three theme cases.
        Intent restartIntent = new Intent(SearchActivity.this, SearchActivity.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartIntent.putExtra(SearchManager.QUERY, presenter.getQuery());
        // Obtained for every selection, but changes are applied only in the theme cases.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        switch (id) {
            case R.id.action_https:
                showHttpsInfo();
                break;
            case R.id.main_light_mode:
                putRecyclerState(restartIntent);
                // The new mode goes both to the static AppConfig field and to preferences under
                // "Setting_ViewMode". The relaunched screen then runs applyTheme again in
                // onCreate.
                AppConfig.viewMode = 0;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(restartIntent);
                break;
            case R.id.main_dark_mode:
                putRecyclerState(restartIntent);
                AppConfig.viewMode = 1;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(restartIntent);
                break;
            case R.id.main_oled_mode:
                putRecyclerState(restartIntent);
                AppConfig.viewMode = 2;
                editor.putInt("Setting_ViewMode", AppConfig.viewMode);
                editor.apply();
                startActivity(restartIntent);
                break;
            case R.id.action_layout:
                // Toggles between 0 and 1. Any other value keeps its mode and icon, but the list
                // is still rebuilt below.
                if (AppConfig.layoutMode == 0) {
                    AppConfig.layoutMode = 1;
                    item.setIcon(R.drawable.ic_dehaze_black_24dp);
                } else if (AppConfig.layoutMode == 1) {
                    AppConfig.layoutMode = 0;
                    item.setIcon(R.drawable.ic_grid_on_black_24dp);
                }
                Drawable iconLayout = item.getIcon();
                if (iconLayout != null) {
                    iconLayout.mutate();
                    iconLayout.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                // The position is read before setupRecyclerView replaces the managers. It is then
                // passed to scrollToPosition on the new one; 0 is skipped.
                if (fileRecyclerView.getLayoutManager() == portraitLayoutManager) {
                    layoutPosition = portraitLayoutManager.findFirstVisibleItemPosition();
                } else if (fileRecyclerView.getLayoutManager() == landscapeLayoutManager) {
                    layoutPosition = landscapeLayoutManager.findFirstVisibleItemPosition();
                } else if (fileRecyclerView.getLayoutManager() == linearLayoutManager) {
                    layoutPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
                // Example: if the portrait grid showed item 12 first, the new linear manager is
                // scrolled to 12 after this call.
                setupRecyclerView();
                if (fileRecyclerView.getLayoutManager() == portraitLayoutManager) {
                    if (layoutPosition != 0) portraitLayoutManager.scrollToPosition(layoutPosition);
                } else if (fileRecyclerView.getLayoutManager() == landscapeLayoutManager) {
                    if (layoutPosition != 0) landscapeLayoutManager.scrollToPosition(layoutPosition);
                } else if (fileRecyclerView.getLayoutManager() == linearLayoutManager) {
                    if (layoutPosition != 0) linearLayoutManager.scrollToPosition(layoutPosition);
                }
                // Runs only after the new manager is installed and scrolled.
                presenter.saveLayout();
                break;
        }

        // Every case, handled or not, returns through the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Called before super.onPause and given the activity's current Intent.
        presenter.saveState(getIntent());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The order is: collapse the search field, set the start mode, load credentials, run
        // reloadFinished, then read the query, all from the same Intent.
        collapseSearchView();
        presenter.setStartMode();
        presenter.loadCredentials(getIntent());
        presenter.reloadFinished();
        presenter.readQuery(getIntent(), new SearchQueryListener() {
            @Override
            public void onQuerySubmitted(String query) {
                // A submitted query becomes the screen title before the search is restored from
                // the Intent.
                setTitle(query);
                presenter.restoreSearch(getIntent());
            }
        });
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    public void prepareSearch() {
        // Clears any earlier error, hides the list and fades in the spinner while a search runs.
        browserError.setVisibility(View.GONE);
        hideFileList();
        AppUtils.fadeInView(spinKitBrowser);
        updateButtonStyles();
    }

    @Override
    public void hideLoading() {
        spinKitBrowser.setVisibility(View.GONE);
        // With loading done, the https item appears if the server address uses https.
        updateHttpsMenu(true);
    }

    @Override
    public void showLoadError() {
        // A load error leaves this screen by passing the current credentials to
        // AppUtils.openMainDisconnected.
        AppUtils.openMainDisconnected(SearchActivity.this, presenter.getCredentials());
    }

    @Override
    public void showEmptyView() {
        spinKitBrowser.setVisibility(View.GONE);
        hideFileList();
        AppUtils.fadeInView(browserError);
        // Expanding the app bar with animation brings the header back into view alongside the
        // error view.
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void showSearchResults() {
        // Only fades the error view out; the list itself is shown by showFileList.
        AppUtils.fadeOutView(browserError);
    }

    @Override
    public void showFileList() {
        fileRecyclerView.setVisibility(View.VISIBLE);
    }

    public void hideFileList() {
        fileRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void notifyResultsChanged() {
        // Rebinds every row, unlike showProgress, which announces one insertion at a time.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void showLayoutMenuItem() {
        // Does nothing before onCreateOptionsMenu has assigned the item.
        if (layoutMenuItem != null) {
            layoutMenuItem.setVisible(true);
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }
}
