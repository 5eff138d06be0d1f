/*
 * Opens the main page through MainPage.start, checks that its helper utilities exist, that it
 * starts on the search tab and that selectInfo swaps the container fragment. It then clicks the
 * play-order button over a three-video queue and checks the order cycle, the previous and next
 * videos each order sets, and the Next button. One StandIns set serves the whole class, and
 * MainPage.stop runs after each test.
 */
package frontier.sonostube.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import frontier.sonostube.Fragment.InfoFragment;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;
import frontier.sonostube.Utils.PlayOrder;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** The main page: its start, its tabs and the play-order button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The start's speed test and configuration read go to the stand-ins, never to the real hosts.
    private static StandIns standIns;

    /**
     * Started once for the whole class and closed in stopStandIns, so no single test may close
     * them itself.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start(true);
    }

    /**
     * Ends the page each test opened, so the next start builds a new one.
     */
    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    private static MainActivity start() {
        return MainPage.start();
    }

    @Test
    public void startsOnSearchPageWithHelpersAndSwitchesTabs() {
        MainActivity activity = start();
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
        // The fragment swap is posted to the main looper; without idling, the container would
        // still hold the search fragment.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
    }

    @Test
    public void orderButtonStepsThePlayOrderAndItsNeighbours() {
        MainActivity activity = start();
        List<YouTubeMedia> list = Utils.detailList;
        list.clear();
        for (String id : new String[] {"a", "b", "c"}) list.add(new YouTubeMedia(id, "youtube#video"));
        // The current video is the last of three, so the next one depends on wrap-around:
        // RepeatOne sets none and hides Next, RepeatAll wraps to index 0.
        Utils.curYTVideo = list.get(2);
        Utils.mediaSource = Utils.MediaSource.YouTube;
        Utils.selListMode = Utils.ListMode.Queue;
        // Starting from KeepOrder makes the first click land on RepeatOne.
        Utils.selPlayOrder = PlayOrder.KeepOrder;

        activity.ibOrder.performClick();
        assertEquals(PlayOrder.RepeatOne, Utils.selPlayOrder);
        assertSame(list.get(1), Utils.preYTVideo);
        assertNull(Utils.nextYTVideo);
        assertEquals(View.INVISIBLE, activity.ibNext.getVisibility());

        activity.ibOrder.performClick();
        assertEquals(PlayOrder.RepeatAll, Utils.selPlayOrder);
        assertSame(list.get(0), Utils.nextYTVideo);
        assertEquals(0, Utils.nextYTVideo.position);
        assertEquals(View.VISIBLE, activity.ibNext.getVisibility());

        activity.ibOrder.performClick();
        assertEquals(PlayOrder.Shuffle, Utils.selPlayOrder);
        activity.ibOrder.performClick();
        assertEquals(PlayOrder.KeepOrder, Utils.selPlayOrder);

        // A file from storage has only KeepOrder and RepeatOne.
        Utils.mediaSource = Utils.MediaSource.Storage;
        // For storage media the cycle has two steps, KeepOrder to RepeatOne and back, so two
        // clicks return to KeepOrder.
        activity.ibOrder.performClick();
        activity.ibOrder.performClick();
        assertEquals(PlayOrder.KeepOrder, Utils.selPlayOrder);
    }
}
