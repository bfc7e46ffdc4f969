/*
 * Robolectric tests of the search screen against a comic server that TestLibrary starts before
 * each test and stops after it. search() stores that server, builds MainActivity and submits a
 * query through its toolbar search view. It then checks the started intent and builds
 * SearchActivity from it. results() reads the presenter's list by reflection, while item(),
 * cover() and tapFirstResult() reach the laid-out rows and the reader intent a tap starts. The
 * tests cover paging and the layout toggle, queries with spaces, dimmed finished books, the
 * immersive restart, and empty or failed searches.
 */
package com.zenlevel.comicviewerforubooquity.activity.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenlevel.comicviewerforubooquity.ItemDatabase;
import com.zenlevel.comicviewerforubooquity.R;
import com.zenlevel.comicviewerforubooquity.TestLibrary;
import com.zenlevel.comicviewerforubooquity.activity.main.MainActivity;
import com.zenlevel.comicviewerforubooquity.activity.reader_comic.ComicReaderActivity;
import com.zenlevel.comicviewerforubooquity.model.ComicItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Started anew for each test in startServer and stopped in stopServer; the tests expect
     * "alpha" to match two titles, Alpha 1 and Alpha 2, and "nothing" to match none.
     */
    private TestLibrary library;

    @Before
    public void startServer() throws Exception {
        library = TestLibrary.start();
    }

    @After
    public void stopServer() {
        library.stop();
    }

    /** Submits the query in the main screen's search action and opens the screen it starts. */
    private SearchActivity search(String query) {
        // Stored with no user or password, matching the library started without credentials in
        // startServer; MainActivity is built only afterwards, so it starts with this server
        // stored.
        library.storeAsCurrent(RuntimeEnvironment.getApplication(), null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's menu may not hold the search item right after setup, so the test waits for
        // it rather than reading a null item on the next line.
        TestLibrary.waitFor("the search action", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which is what makes the main screen start
        // SearchActivity; the started intent is checked for the class and for the query under
        // SearchManager.QUERY before the search screen is built from it.
        searchView.setQuery(query, true);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(query, intent.getStringExtra(SearchManager.QUERY));
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** The results the screen's presenter holds. */
    private static List<ComicItem> results(SearchActivity activity) {
        try {
            // The presenter is a private field of SearchActivity, read by reflection; a missing or
            // renamed field fails the test through the AssertionError below.
            Field presenter = SearchActivity.class.getDeclaredField("presenter");
            presenter.setAccessible(true);
            return ((SearchView2) presenter.get(activity)).getResults();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String firstResult(SearchActivity activity) {
        // Null when the list is empty, so waits such as "Alpha 1".equals(firstResult(activity))
        // stay false instead of throwing while results are still loading.
        return results(activity).isEmpty() ? null : results(activity).get(0).getTitle();
    }

    private static View item(SearchActivity activity, int position) {
        RecyclerView list = activity.getRecyclerView();
        // A view holder for the position exists only once the RecyclerView has laid that row out,
        // so the wait comes before the lookup.
        TestLibrary.waitFor("a result laid out", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ImageView cover(SearchActivity activity, int position) {
        return item(activity, position).findViewById(R.id.imageView);
    }

    /** Taps the first result and returns the title the reader is opened with. */
    private static String tapFirstResult(SearchActivity activity) {
        View item = item(activity, 0);
        // A tap within the double-tap time of the last opening is ignored: the user waits a moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.performClick();
        // getNextStartedActivity also removes the intent it returns, so each tap's check sees only
        // the reader started by that tap.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Callers compare this extra with the title of the first result on the page shown, so a
        // stale item would give the wrong title.
        return reader.getStringExtra("currentTitle");
    }

    @Test
    public void searchActionListsResultsAsCoversWithPagingAndLayoutToggle() {
        // With one entry per page the two "alpha" matches span two pages: index 0 gives Alpha 1
        // with only a next link, and index 1 gives from=1, to=2 in sendFilePage, so a previous
        // link back to the first page and no next link, since 2 is not below the size 2.
        library.server.setPageSize(1);
        SearchActivity activity = search("alpha");
        View previous = activity.findViewById(R.id.buttonPrevious);
        View next = activity.findViewById(R.id.buttonNext);
        // Both the first title and a clickable next button are awaited, as the list and the paging
        // buttons may update at different moments.
        TestLibrary.waitFor("the first page", () -> "Alpha 1".equals(firstResult(activity)) && next.isClickable());
        assertEquals(1, activity.getAdapter().getItemCount());
        // The screen's title is the query as typed.
        assertEquals("alpha", activity.getTitle().toString());
        assertFalse(previous.isClickable());
        RecyclerView list = activity.getRecyclerView();
        // A grid of covers is the starting layout; the layout action further down switches it away
        // from the grid.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Alpha 1", tapFirstResult(activity));

        next.performClick();
        // On the last page previous becomes clickable and next does not, matching a feed with a
        // previous link and no next link.
        TestLibrary.waitFor("the second page", () -> "Alpha 2".equals(firstResult(activity)) && previous.isClickable() && !next.isClickable());
        assertEquals("Alpha 2", tapFirstResult(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The layout action swaps the grid for another layout manager; a tap must still open the
        // reader with the same title.
        toolbar.getMenu().performIdentifierAction(R.id.action_layout, 0);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Alpha 2", tapFirstResult(activity));

        // a tap on a row while the list is being changed opens nothing
        View first = item(activity, 0);
        // This idle keeps the double-tap guard out of the way, so a missing reader intent is due
        // to the list change alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getAdapter().notifyDataSetChanged();
        first.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aQueryWithASpaceIsSentWhole() {
        // The space must reach the server inside one search string: "alpha" alone matches both
        // titles, so exactly one result, Alpha 2, shows the query was not split into words.
        SearchActivity activity = search("alpha 2");
        TestLibrary.waitFor("the result", () -> results(activity).size() == 1 && "Alpha 2".equals(firstResult(activity)));
    }

    @Test
    public void finishedBooksAreDimmedWhenMarkFinishedIsOn() {
        SearchActivity activity = search("alpha");
        TestLibrary.waitFor("the results", () -> results(activity).size() == 2);
        // The reader stores the book it finished, as it was opened from the results.
        ItemDatabase.getInstance(activity).addFinishedItem(results(activity).get(0));
        // commit writes the setting synchronously, so the screen built below reads it when
        // created.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("Setting_finished", true).commit();

        // A new screen from the same intent repeats the search with the finished item and the
        // setting in place; only the first cover, the finished book, gets a color filter.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, activity.getIntent()).setup().get();
        TestLibrary.waitFor("the results", () -> results(again).size() == 2);
        assertNotNull(cover(again, 0).getColorFilter());
        assertNull(cover(again, 1).getColorFilter());
    }

    @Test
    public void immersiveSwitchRestartsTheSearchFullScreen() {
        SearchActivity activity = search("alpha");
        TestLibrary.waitFor("the results", () -> results(activity).size() == 2);
        NavigationView drawer = activity.findViewById(R.id.nav_view_right);
        // Clicking the immersive switch starts a new search screen with the same query rather than
        // changing the window of this one.
        drawer.getMenu().findItem(R.id.nav_immersive_browser).getActionView().performClick();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("alpha", restart.getStringExtra(SearchManager.QUERY));
        SearchActivity immersive = Robolectric.buildActivity(SearchActivity.class, restart).setup().get();
        // FLAG_FULLSCREEN on the rebuilt screen's window is what marks immersive mode here.
        assertTrue((immersive.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        TestLibrary.waitFor("the results", () -> results(immersive).size() == 2);
    }

    @Test
    public void searchWithoutResultsShowsTheEmptyViewAndAFailedOneTheMainScreenDisconnected() {
        // No title contains "nothing", so the feed has no entries and no next link, which leaves
        // the next button unclickable.
        SearchActivity activity = search("nothing");
        View empty = activity.findViewById(R.id.browser_layout_error);
        TestLibrary.waitFor("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.getRecyclerView().getVisibility());
        assertEquals(0, activity.getAdapter().getItemCount());
        assertFalse(activity.findViewById(R.id.buttonNext).isClickable());

        // The search screen's own search action, with the server gone.
        String address = library.address();
        // The address is kept before stopping so the main screen's intent can be compared with it;
        // once stopped, the search submitted below cannot reach the server.
        library.stop();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TestLibrary.waitFor("the search action", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("alpha", true);
        // The search action started a new SearchActivity; building it from that intent runs the
        // failing search.
        SearchActivity failed = Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume the one
        // read on the next line.
        TestLibrary.waitFor("the main screen", () -> shadowOf(failed).peekNextStartedActivity() != null);
        Intent main = shadowOf(failed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A failed search sends the user back to the main screen flagged as disconnected, carrying
        // the address it could not reach.
        assertTrue(main.getBooleanExtra("isIntentDisconnected", false));
        assertEquals(address, main.getStringExtra("currentIpAddress"));
    }
}
