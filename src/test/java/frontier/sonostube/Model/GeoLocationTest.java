package frontier.sonostube.Model;

import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;

/** The country the app works in comes from GeoIP, else from the phone; videos blocked there are left out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class GeoLocationTest {

    @Before
    public void setUp() {
        MainPage.reset();
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    /** Searches on the search page and gives the ids shown. */
    private static List<String> search(MainActivity activity, String query) throws Exception {
        SearchFragment page = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        page.setQuery(query, true);
        assertTrue(until(() -> page.getView().findViewById(R.id.search_load).getVisibility() == View.GONE && !Utils.searchList.isEmpty(), 10000));
        List<String> ids = new ArrayList<>();
        for (YouTubeMedia media : Utils.searchList) ids.add(media.mediaId);
        return ids;
    }

    @Test
    public void theCountryComesFromGeoIpAndVideosBlockedThereAreLeftOut() throws Exception {
        // A phone set to Germany, on a network the GeoIP service places in the United States.
        assertEquals("de", Utils.regionCode);
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity activity = MainPage.start();
            // The country, and the start's chart, which would replace a query sent before it.
            assertTrue(until(() -> "us".equals(Utils.ipRegionCode) && !Utils.searchList.isEmpty(), 10000));
            assertTrue(search(activity, "harbor").contains("hL3mR8wZt1B"));
            List<String> copper = search(activity, "copper valley");
            assertTrue(copper.contains("cV2bN7xKa4E"));
            assertFalse(copper.contains("cV8jM3pLs5F"));
        }
    }

    @Test
    public void withoutAnAnswerFromGeoIpThePhonesCountryIsUsed() throws Exception {
        try (StandIns standIns = MainPage.standInsWith(catalogue -> catalogue.replace("geo|127.0.0.0/8|US", ""), config -> config)) {
            Utils.ipRegionCode = null;
            MainActivity activity = MainPage.start();
            // The country, and the start's chart, which would replace a query sent before it.
            assertTrue(until(() -> "de".equals(Utils.ipRegionCode) && !Utils.searchList.isEmpty(), 10000));
            List<String> harbor = search(activity, "harbor");
            assertTrue(harbor.contains("hL7kP2vQx9A"));
            assertFalse(harbor.contains("hL3mR8wZt1B"));
        }
    }
}
