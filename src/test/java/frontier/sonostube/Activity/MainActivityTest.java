package frontier.sonostube.Activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import frontier.sonostube.Fragment.InfoFragment;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main page starts with its helpers built and the search page shown; the tabs switch pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnSearchPageWithHelpersAndSwitchesTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.activityVisible);
        assertNotNull(activity.runnableUtility);
        assertNotNull(activity.helperUtility);
        assertNotNull(activity.playerUtility);
        assertNotNull(activity.videoUtility);
        assertNotNull(activity.billingUtility);
        // No Google Play services here, so no Cast.
        assertNull(activity.castUtility);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);

        activity.selectInfo();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
    }
}
