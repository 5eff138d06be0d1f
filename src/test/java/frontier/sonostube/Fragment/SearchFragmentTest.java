/*
 * Drives the search page of the main activity against StandIns and covers each of its features.
 * These are the chart shown at start, typed queries with their formatted details, and Back through
 * earlier queries. They also include paging by scroll and pull-to-refresh, suggestions and search
 * history, the filter dialog, the drawer's genre and region, and blank, empty and failing queries.
 * start() keeps the StandIns for tearDown, starts the page and waits for the first results, while
 * search() submits a query through the toolbar and waits for loading to end. loaded() treats the
 * page as idle when its loading view is GONE, and ids() reads Utils.searchList in order for exact
 * comparisons.
 */
package frontier.sonostube.Fragment;

import static frontier.sonostube.MainPage.confirm;
import static frontier.sonostube.MainPage.row;
import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.SearchView.MaterialSearchView;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The search page: charts at the start, a typed query, paging, filters, suggestions and history. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private StandIns standIns;
    private MainActivity activity;
    private SearchFragment page;
    private RecyclerView list;

    @Before
    public void setUp() {
        // StandIns are not started here; each test starts its own in start(), one of them with
        // sixty extra videos.
        MainPage.reset();
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
        standIns.close();
    }

    /** Starts the app against the stand-ins and waits for the music chart it shows first. */
    private void start(StandIns standIns) throws Exception {
        // Kept so tearDown can close whichever StandIns the test chose.
        this.standIns = standIns;
        activity = MainPage.start();
        // At start, the search page is the fragment in the main container.
        page = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        list = page.getView().findViewById(R.id.search_list);
        // Waits up to 10 s for at least one result and for the loading view to be hidden.
        assertTrue(until(() -> Utils.searchList.size() > 0 && loaded(), 10000));
    }

    private boolean loaded() {
        return page.getView().findViewById(R.id.search_load).getVisibility() == View.GONE;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (YouTubeMedia media : Utils.searchList) ids.add(media.mediaId);
        return ids;
    }

    /** Types and submits a query in the search bar, and waits until its first page is shown. */
    private void search(String query) throws Exception {
        // The toolbar's search button opens the search bar before the query is set and submitted.
        page.getView().findViewById(R.id.toolbar_search).performClick();
        page.setQuery(query, true);
        // Idled so the submitted query has started loading before the wait.
        ShadowLooper.idleMainLooper();
        assertTrue(until(this::loaded, 10000));
    }

    @Test
    public void aQueryShowsVideosPlaylistsAndChannelsWithDetailsAndBackWalksEarlierQueries() throws Exception {
        start(StandIns.start(true));
        List<String> chart = ids();
        // The chart leaves out what is blocked here (us): "Don't Look Back".
        assertTrue(chart.contains("hL3mR8wZt1B"));
        assertFalse(chart.contains("cV8jM3pLs5F"));

        search("harbor");
        // Three videos come first, then a channel at index 3 and a playlist at index 4.
        assertEquals(Arrays.asList("hL3mR8wZt1B", "hL7kP2vQx9A", "zJ7hUvU-d2Q", "UCq3Hb8w1sVd0Ytk2mJc5xNa", "PLq3Hb8w1sVd0Tidewater0FullAlbum"), ids());
        YouTubeMedia video = Utils.searchList.get(1), channel = Utils.searchList.get(3), playlist = Utils.searchList.get(4);
        // Durations are shown as two-digit minutes and seconds.
        assertEquals("03:34", video.duration);
        assertEquals("1.8M", video.views);
        // Subscriber counts are shortened to one decimal with a K suffix.
        assertEquals("184.0K", channel.subscribers);
        assertEquals(Integer.valueOf(3), playlist.items);
        // Video rows and playlist rows use different title views.
        assertEquals("Harbor Lights - Slow Morning (Official Audio)", ((TextView) row(list, 1).itemView.findViewById(R.id.video_item_title)).getText().toString());
        assertEquals("Tidewater (Full Album)", ((TextView) row(list, 4).itemView.findViewById(R.id.playlist_item_title)).getText().toString());
        assertEquals("harbor", ((TextView) page.getView().findViewById(R.id.toolbar_query)).getText().toString());
        // The submitted query is added to the search history.
        assertEquals(Arrays.asList("harbor"), Utils.searchHistory);

        search("copper valley");
        assertTrue(ids().contains("cV2bN7xKa4E"));
        // The blocked video is left out of typed queries as well as the chart.
        assertFalse(ids().contains("cV8jM3pLs5F"));

        // Back walks through the earlier queries, then to the chart.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Back restores the earlier query and its results, with the channel again at index 3.
        ShadowLooper.idleMainLooper();
        assertEquals("harbor", Utils.searchQ);
        assertEquals("UCq3Hb8w1sVd0Ytk2mJc5xNa", ids().get(3));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        // A second Back returns to the chart: no query, userQueried false, and the same ids as at
        // start.
        assertNull(Utils.searchQ);
        assertFalse(Utils.userQueried);
        assertEquals(chart, ids());
        // The search button shows again once no query is active.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.toolbar_search).getVisibility());
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullToRefreshStartsAgain() throws Exception {
        // Sixty more takes: the answers come 50 a page.
        StringBuilder takes = new StringBuilder();
        // Sixty videos, tK000000000 to tK000000059; the numbers on each line vary with i.
        for (int i = 0; i < 60; i++)
            takes.append(String.format("video|tK%09d|UCd5Nn6yXx3kJ8bF2cRv0Hsq|Blue Hour Trio - Take %d|10|200|%d|10|%d|hd||none|/m/03_d0|Take.%n", i, i, 1000 + i, 3 + i));
        start(MainPage.standInsWith(catalogue -> catalogue + takes, config -> config));

        search("take");
        // The first page holds 50 of the 60.
        assertEquals(50, Utils.searchList.size());
        // A scroll far past the end asks for the next page.
        list.scrollBy(0, 100000);
        assertTrue(until(() -> Utils.searchList.size() == 60 && loaded(), 10000));
        // The last 10 arrive, and no page token is left.
        assertNull(Utils.pageToken);
        // At the end, scrolling says once that there is no more.
        list.scrollBy(0, -10);
        // Scrolling up a little and then down again reaches the end once more, with no token to
        // follow.
        list.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.sonostube_no_more_results), ShadowToast.getTextOfLatestToast());
        // That attempt leaves the list unchanged.
        assertEquals(60, Utils.searchList.size());

        page.onRefresh();
        // Refresh drops the second page and reloads the first 50.
        assertTrue(until(() -> Utils.searchList.size() == 50 && loaded(), 10000));
        // After the refresh, the first entry is the take numbered 59.
        assertEquals("tK000000059", Utils.searchList.get(0).mediaId);
    }

    @Test
    public void suggestionsComeWhileTypingAndTheHistoryIsShownThenClearedInSettings() throws Exception {
        start(StandIns.start(true));
        MaterialSearchView bar = page.getView().findViewById(R.id.search_view);
        search("harbor");
        search("blue hour");

        page.openSearch();
        // Typing without submitting asks for suggestions; "harbor lights" must come first within 5
        // s.
        page.setQuery("harb", false);
        assertTrue(until(() -> bar.getAdapter().getCount() > 0 && "harbor lights".equals(title(bar, 0)), 5000));
        page.setQuery("", false);
        // An empty query shows the two history entries, the latest query first.
        assertEquals(2, bar.getAdapter().getCount());
        assertEquals("blue hour", title(bar, 0));

        // The clear button sits on the settings page.
        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.clear_search_history_button).performClick();
        confirm();
        assertTrue(Utils.searchHistory.isEmpty());
        // The stored history becomes an empty string rather than a removed key.
        assertEquals("", Utils.sharedPref.getString(activity.getString(R.string.key_search_history), null));
    }

    private static String title(MaterialSearchView bar, int position) {
        // Column 1 of the suggestion cursor holds the shown text.
        return ((Cursor) bar.getAdapter().getItem(position)).getString(1);
    }

    @Test
    public void filtersChangeTheRequestAndItsResults() throws Exception {
        start(StandIns.start(true));
        search("harbor");

        // Row 1 of the type list and row 1 of the duration list select video and short.
        filter(R.id.type_list, 1, R.id.type_item_title, R.id.duration_list, 1, R.id.duration_item_title);
        assertEquals("video", Utils.selType);
        assertEquals("short", Utils.selDuration);
        // Only one result for "harbor" is a short video.
        assertTrue(until(() -> Utils.searchList.size() == 1 && loaded(), 10000));
        assertEquals("hL7kP2vQx9A", Utils.searchList.get(0).mediaId);

        // Uploaded this week, any length: the live stream of today is left out by the app.
        filter(R.id.upload_list, 2, R.id.upload_item_title, R.id.duration_list, 0, R.id.duration_item_title);
        // Row 2 of the upload list picks this week and row 0 of the duration list lifts the length
        // filter; one video is left.
        assertTrue(until(() -> ids().equals(Arrays.asList("zJ7hUvU-d2Q")) && loaded(), 10000));

        // Apply without a change closes the dialog and searches nothing; a new query starts unfiltered.
        filters().getView().findViewById(R.id.filter_apply_button).performClick();
        ShadowLooper.idleMainLooper();
        // Apply with no change closes the dialog without a new search, so the single result stays.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Filter_Fragment"));
        assertEquals(1, Utils.searchList.size());
        search("slow morning");
        // A new query resets the type to all three kinds.
        assertEquals("video,playlist,channel", Utils.selType);
        assertTrue(ids().contains("hL7kP2vQx9A"));
    }

    /** Opens the filter dialog with its five lists shown. */
    private FilterFragment filters() {
        page.getView().findViewById(R.id.toolbar_filter).performClick();
        ShadowLooper.idleMainLooper();
        // After the toolbar's filter button opens the dialog, it is looked up by its tag.
        FilterFragment dialog = (FilterFragment) activity.getSupportFragmentManager().findFragmentByTag("Filter_Fragment");
        for (int list : new int[] {R.id.type_list, R.id.sort_list, R.id.upload_list, R.id.duration_list, R.id.quality_list})
            row(dialog.getView().findViewById(list), 0);
        return dialog;
    }

    /** Opens the filter dialog, taps a row of two of its lists and applies. */
    private void filter(int list1, int row1, int text1, int list2, int row2, int text2) {
        FilterFragment dialog = filters();
        // Each tap is followed by an idle, so one selection is handled before the next tap.
        row(dialog.getView().findViewById(list1), row1).itemView.findViewById(text1).performClick();
        ShadowLooper.idleMainLooper();
        row(dialog.getView().findViewById(list2), row2).itemView.findViewById(text2).performClick();
        ShadowLooper.idleMainLooper();
        // Apply closes the dialog; the callers then wait for the results it brings.
        dialog.getView().findViewById(R.id.filter_apply_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDrawerPicksAGenreAndTheRegionOfTheCharts() throws Exception {
        start(StandIns.start(true));
        NavigationView drawer = page.getView().findViewById(R.id.navigation_view);
        // Called on the fragment directly with the drawer's menu item, as a tap would do.
        page.onNavigationItemSelected(drawer.getMenu().findItem(R.id.jazz_music));
        assertTrue(until(() -> ids().equals(Arrays.asList("bH6tJ2yHh8J", "bH8sX1iKk0L", "bH2dC7oLl1M")) && loaded(), 10000));
        // The toolbar title names the genre and the region of the chart.
        assertEquals("Jazz (United States)", title());

        page.onNavigationItemSelected(drawer.getMenu().findItem(R.id.music_trends));
        // Returns to the general chart for the current region.
        assertTrue(until(() -> ids().contains("bH3pZ5uJj9K") && loaded(), 10000));
        ((DrawerLayout) page.getView().findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // Opened without animation so the header's spinner is laid out before it is used.
        ShadowLooper.idleMainLooper();
        ((Spinner) drawer.getHeaderView(0).findViewById(R.id.region_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Selection 2 of the region spinner is gb, kept in Utils and in shared preferences.
        assertEquals("gb", Utils.selRegionCode);
        assertEquals("gb", Utils.sharedPref.getString(activity.getString(R.string.key_sel_region_code), null));
        // The British chart leaves out what is blocked there, and the app what is blocked here.
        assertTrue(until(() -> !ids().contains("bH3pZ5uJj9K") && ids().contains("hL3mR8wZt1B") && loaded(), 10000));
        assertFalse(ids().contains("cV8jM3pLs5F"));
        // The title follows the new region.
        assertEquals("Trending (United Kingdom)", title());
    }

    private String title() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(((androidx.appcompat.widget.Toolbar) page.getView().findViewById(R.id.search_toolbar)).getTitle());
    }

    @Test
    public void aBlankQueryIsNotSentAndNoResultsOrAFailedRequestLeaveTheListEmpty() throws Exception {
        start(StandIns.start(true));
        List<String> chart = ids();
        search("   ");
        // A blank query is not sent: the chart stays and userQueried stays false.
        assertEquals(chart, ids());
        assertFalse(Utils.userQueried);

        search("no such song anywhere");
        // A query with no match leaves the list empty.
        assertTrue(Utils.searchList.isEmpty());

        // A key the video API refuses: the tries fail, the page stays empty and the app
        // configuration is read again, so the next query gets a working key.
        Utils.apiKeys.clear();
        Utils.apiKeyWeights.clear();
        // With no other keys listed, every request uses a key that the API refuses.
        Utils.apiKey = "revoked-key";
        search("harbor");
        assertTrue(Utils.searchList.isEmpty());
        // After the failures, the configuration is read again and a working key replaces the
        // refused one.
        assertTrue(Utils.apiKey.startsWith("standin-key-"));
        search("copper");
        // The next query succeeds with that key.
        assertFalse(Utils.searchList.isEmpty());
    }
}
