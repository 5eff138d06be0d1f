/*
 * Builds a MaterialSearchView on a bare activity, set up as the search page does, and checks how
 * it submits queries, keeps history and swaps history rows for suggestions. The listener records
 * each submitted query and returns the handled flag passed in. That flag decides whether the bar
 * closes and the query is saved. Search history lives in Utils.searchHistory and in
 * Utils.sharedPref, which the tests set up themselves.
 */
package frontier.sonostube.SearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search page's search bar: submitting, history and suggestions. */
@RunWith(RobolectricTestRunner.class)
public class MaterialSearchViewTest {

    /**
     * handled is what onQueryTextSubmit returns; empty text makes the listener show the history
     * again.
     */
    private static MaterialSearchView searchView(Activity activity, List<String> submitted, boolean handled) {
        MaterialSearchView view = new MaterialSearchView(activity, null);
        activity.setContentView(view);
        // as the search page sets it up
        MaterialSearchView.setMaxHistoryResults(50);
        view.setShouldKeepHistory(true);
        view.setShouldAnimate(true);
        view.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                submitted.add(query);
                return handled;
            }

            @Override
            public void onQueryTextChange(String newText) {
                if (newText.isEmpty()) view.showHistory();
            }
        });
        return view;
    }

    @Test
    public void submitHandsTheTrimmedQueryToThePageThenKeepsHistoryAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // History is also saved to the preferences, so sharedPref must be set before any submit.
        Utils.sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        Utils.searchHistory.clear();
        Utils.searchHistory.add("old");
        List<String> submitted = new ArrayList<>();
        MaterialSearchView view = searchView(activity, submitted, false);

        view.openSearch();
        assertTrue(view.isOpen());
        // A blank query is not handed on; the next one reaches the page trimmed to "jazz".
        view.setQuery("   ", true);
        view.setQuery("  jazz  ", true);
        // Runs posted work on the main looper, such as the animated close, before isOpen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("jazz"), submitted);
        assertFalse(view.isOpen());
        // The new query goes first: "jazz" ahead of the older "old".
        assertEquals(Arrays.asList("jazz", "old"), Utils.searchHistory);
        assertEquals("jazz\u00aeold", Utils.sharedPref.getString(activity.getString(R.string.key_search_history), null));

        // a page that handles the query itself keeps the bar open and the history as it was
        MaterialSearchView handling = searchView(activity, submitted, true);
        handling.openSearch();
        handling.setQuery("rock", true);
        // A listener returning true keeps the bar open and leaves the history as it was.
        assertTrue(handling.isOpen());
        assertEquals(Arrays.asList("jazz", "old"), Utils.searchHistory);
    }

    @Test
    public void emptyTextShowsHistoryAndSuggestionsReplaceIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.searchHistory.clear();
        Utils.searchHistory.addAll(Arrays.asList("a", "b", "c"));
        MaterialSearchView view = searchView(activity, new ArrayList<>(), false);

        view.openSearch();
        assertEquals(View.VISIBLE, view.suggestionList.getVisibility());
        // Three rows, one for each history entry a, b and c.
        assertEquals(3, view.getAdapter().getCount());

        view.addSuggestions(new JSONArray("[\"jazz piano\", \"jazz\"]"));
        // The two suggestions replace all three history rows instead of adding to them.
        assertEquals(2, view.getAdapter().getCount());
    }
}
