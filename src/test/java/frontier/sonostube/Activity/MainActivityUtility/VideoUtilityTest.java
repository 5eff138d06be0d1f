/*
 * Checks the player's controls on a MainActivity started through MainPage, against the services
 * that StandIns.start(true) brings up for each test inside a try-with-resources block. The first
 * two tests go through mainPageWithKitchen, which reads the group topology into Utils before the
 * page starts and makes the Kitchen room current. The gesture test instead starts the page with
 * the StandIns and plays a video first. Each wait polls shared Utils fields or speaker state while
 * idling Robolectric's main looper by hand, since posted UI work only runs when the looper is
 * idled.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaygoo.widget.RangeSeekBar;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/**
 * The player's controls: opened full, the player reads the current room's volume for the volume bar and shows the
 * replay tip until it is closed, which is remembered; dragging the volume bar sets the room's volume on the speaker;
 * the player's gestures minimise, restore, turn and dismiss it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUtilityTest {

    /**
     * The application whose shadow reports the latest popup window, and whose resources supply the
     * expected strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test even when an assertion fails, so a page left running does not carry
     * into the next test.
     */
    @After
    public void tearDown() throws Exception {
        // The player service a played video started, with its server on the phone's port.
        MainPage.stop();
    }

    /** The main page, with the stand-in household's rooms known and the kitchen current. */
    private MainActivity mainPageWithKitchen(StandIns standIns) {
        // Fails the test if the topology cannot be read; on success Utils.allControllers holds the
        // rooms that the loop below searches.
        assertTrue(new SonosController(standIns.sonosHost, standIns.sonosPort).getGroupTopology());
        // curUUID is set before MainPage.start so the page opens with Kitchen current; if no room
        // has that name, curUUID keeps whatever value it already had.
        for (SonosController room : Utils.allControllers.values())
            if (room.name.equals("Kitchen")) Utils.curUUID = room.uuid;
        return MainPage.start();
    }

    @Test
    public void theFullPlayerReadsTheRoomVolumeAndShowsTheReplayTipUntilClosed() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = mainPageWithKitchen(standIns);
            // Only the replay tip is left pending: its flag is cleared and the resync, order and
            // rotation tips are marked as already shown.
            Utils.replayTVShown = false;
            Utils.resyncTVShown = Utils.orderTVShown = Utils.rotationTVShown = true;
            main.vController.setVisibility(View.VISIBLE);

            // Opening the player full starts both the volume read and the tip that the loop below
            // waits for.
            main.lPlayer.goMax(false);
            // Polls for up to 10 s, idling 100 ms of main-looper time and then sleeping 20 ms on
            // each pass, until a popup exists and a volume is stored for the current room; at the
            // deadline it just stops, and the assertions below report what is missing.
            for (long end = System.currentTimeMillis() + 10000; (shadowOf(app).getLatestPopupWindow() == null
                    || Utils.volumes.get(Utils.curUUID) == null) && System.currentTimeMillis() < end; Thread.sleep(20))
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

            // The Kitchen room's starting volume, 30, must be stored under the current room's
            // UUID.
            assertEquals(30, Utils.volumes.get(Utils.curUUID).intValue());
            PopupWindow tip = shadowOf(app).getLatestPopupWindow();
            assertNotNull(tip);
            assertTrue(tip.isShowing());
            ViewGroup content = (ViewGroup) tip.getContentView();
            String text = null;
            // Keeps the text of the last TextView child, so a tip with several text views is
            // checked by its last one.
            for (int i = 0; i < content.getChildCount(); i++)
                if (content.getChildAt(i) instanceof TextView) text = ((TextView) content.getChildAt(i)).getText().toString();
            assertEquals(app.getString(R.string.sonostube_replay), text);
            // Clicking the tip's content closes it; both the in-memory flag and the
            // shared-preference entry must then say the tip was shown.
            content.performClick();
            assertFalse(tip.isShowing());
            assertTrue(Utils.replayTVShown);
            assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_replay_tip), false));
        }
    }

    @Test
    public void draggingTheVolumeBarSetsTheRoomVolume() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = mainPageWithKitchen(standIns);
            SonosController kitchen = Utils.allControllers.get(Utils.curUUID);
            RangeSeekBar bar = main.findViewById(R.id.player_volume_bar);
            // Gives the bar a 220 by 40 size without a window; without a layout its width is zero
            // and no touch maps to a value.
            bar.layout(0, 0, 220, 40);
            // thumb radius 10: the track runs from x 10 to 210, so x 130 is 60 %
            long now = SystemClock.uptimeMillis();
            // The thumb goes down at x 50 and is released at x 130, so only the final position
            // decides the volume; all three events share one timestamp.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 20, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 130, 20, 0));
            // Waits up to 5 s; Integer.valueOf(60).equals avoids unboxing a null while the room
            // has no entry in Utils.volumes yet.
            for (long end = System.currentTimeMillis() + 5000; !Integer.valueOf(60).equals(Utils.volumes.get(Utils.curUUID))
                    && System.currentTimeMillis() < end; Thread.sleep(20))
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Reads the volume back from the speaker, so the value must have reached the room and
            // not only Utils.volumes.
            assertEquals(60, kitchen.getVolume());
        }
    }

    /**
     * Sends one event at x 50 and the given y, recycles it because MotionEvent.obtain draws from a
     * shared pool, then idles the main looper for 20 ms so the work posted by the gesture runs
     * before the next event.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test
    public void thePlayersGesturesMinimiseRestoreTurnAndDismissItWhichStopsTheRoom() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            // These shared fields are set before MainPage.start, so the page is created with them
            // already in place.
            Utils.activated = true;
            Utils.selListMode = Utils.ListMode.Queue;
            MainActivity main = MainPage.start(standIns);
            SonosController room = Utils.allControllers.get(Utils.curUUID);
            YouTubeMedia video = new YouTubeMedia("hL7kP2vQx9A", "youtube#video");
            video.title = "first";
            main.playerUtility.playYouTubeMedia(video);
            // Waits up to 30 s until both the page's player and the room's transport report
            // playing.
            assertTrue(MainPage.runUntil(30000, () -> main.playerUtility.isPlaying() && room.getPlaybackStatus().equals("PLAYING")));
            PlayerLayout player = main.lPlayer;
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // The full player sits at scale 1, and the bottom tabs are collapsed to a height of 0.
            assertEquals(1f, player.getCurScale(), 0f);
            assertEquals(0, main.vBottomNav.getLayoutParams().height);

            // Dragged down, the player shrinks and the tabs come back; a tap opens it full again.
            touch(player.playerView, MotionEvent.ACTION_DOWN, 100);
            // Moving from y 100 to y 700 is a 600-pixel drag downwards.
            touch(player.playerView, MotionEvent.ACTION_MOVE, 700);
            touch(player.playerView, MotionEvent.ACTION_UP, 700);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(player.miniScale, player.getCurScale(), 0f);
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, main.vBottomNav.getLayoutParams().height);
            // A down and an up at the same y, with no move in between, acts as a tap.
            touch(player.playerView, MotionEvent.ACTION_DOWN, 100);
            touch(player.playerView, MotionEvent.ACTION_UP, 100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(1f, player.getCurScale(), 0f);

            // The full-screen button turns the page to landscape.
            main.ibFullscreen.performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());

            // Swiped away, the player closes and the room stops.
            Utils.isOpenedPlayer = true;
            player.dismissView();
            // Waits up to 5 s for the room's transport to report STOPPED.
            assertTrue(MainPage.runUntil(5000, () -> room.getPlaybackStatus().equals("STOPPED")));
            assertEquals(View.INVISIBLE, player.getVisibility());
            assertEquals(null, Utils.curYTVideo);
            // Dismissing the player undoes the landscape request made above and returns the page
            // to the user's orientation.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
        }
    }
}
