package frontier.sonostube.Sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/**
 * The search page's room button opens the room list: a room chosen there plays what played on the
 * room before, rooms are grouped through the "play with" list and a member leaves again, and each room's
 * volume, mute and pause reach the speaker, as do the player's volume button and the volume keys.
 */
@RunWith(RobolectricTestRunner.class)
public class SonosAdapterTest {
    private static final String LIVING = "RINCON_000E58A0B1C201400", KITCHEN = "RINCON_000E58A0B1C301400";

    @Before
    public void setUp() {
        // A paid app, set here among the tests only.
        Utils.activated = true;
        Utils.selListMode = Utils.ListMode.Queue;
    }

    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    private static boolean until(long millis, BooleanSupplier done) throws InterruptedException {
        return MainPage.runUntil(millis, () -> {
            try {
                return done.getAsBoolean();
            } catch (RuntimeException notYet) {
                return false;
            }
        });
    }

    private static RecyclerView openRoomList(MainActivity main) throws Exception {
        main.findViewById(R.id.sonos_group_button).performClick();
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        MainPage.runUntil(300, () -> false);
        return list;
    }

    /** The row of the room (or, with group true, of the group the room leads). */
    private static RecyclerView.ViewHolder row(RecyclerView list, String uuid, boolean group) {
        for (int i = 0; i < Utils.sonosIndices.size(); i++) {
            SonosIndex index = Utils.sonosIndices.get(i);
            if (index.uuid.equals(uuid) && (index.sonosRow == SonosIndex.SonosRow.Group) == group) return MainPage.row(list, i);
        }
        throw new AssertionError("no row for " + uuid);
    }

    /** The speaker's grouping, read afresh: coordinator to members. */
    private static Map<?, ?> groups(StandIns standIns) {
        return (Map<?, ?>) new SonosController(standIns.sonosHost, standIns.sonosPort).checkGroupTopology().get(2);
    }

    private static SonosController speaker(StandIns standIns, String uuid) {
        return new SonosController(standIns.sonosHost, uuid.equals(LIVING) ? standIns.sonosPort : standIns.sonosPort2);
    }

    /** The room's {transport state, position, track URI} as the speaker reports them. */
    private static String[] room(StandIns standIns, String uuid) {
        try {
            return MainPage.room(standIns, Utils.allControllers.get(uuid));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String state(StandIns standIns, String uuid) {
        return room(standIns, uuid)[0];
    }

    @Test
    public void aRoomChosenInTheListPlaysOnAndRoomsAreGroupedAndSplit() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            assertEquals(LIVING, Utils.curUUID);
            YouTubeMedia video = new YouTubeMedia("hL7kP2vQx9A", "youtube#video");
            video.title = "first";
            main.playerUtility.playYouTubeMedia(video);
            String url = "http://127.0.0.1:" + Utils.Port + "/hL7kP2vQx9A.mp4";
            assertTrue(until(30000, () -> main.playerUtility.isPlaying() && url.equals(room(standIns, LIVING)[2])));

            // The kitchen is chosen: the living room pauses and the kitchen plays the video on.
            RecyclerView list = openRoomList(main);
            row(list, KITCHEN, false).itemView.findViewById(R.id.room_title).performClick();
            assertTrue(until(20000, () -> KITCHEN.equals(Utils.curUUID) && main.playerUtility.isPlaying()
                    && state(standIns, KITCHEN).equals("PLAYING") && url.equals(room(standIns, KITCHEN)[2])));
            assertEquals("PAUSED_PLAYBACK", state(standIns, LIVING));
            assertEquals(KITCHEN, Utils.sharedPref.getString(main.getString(R.string.key_cur_uuid), null));

            // The living room joins the kitchen through the "play with" list.
            row(list, KITCHEN, false).itemView.findViewById(R.id.group_button).performClick();
            MaterialDialog with = (MaterialDialog) ShadowDialog.getLatestDialog();
            MainPage.row(with.getRecyclerView(), 0).itemView.findViewById(R.id.sonos_select_item_title).performClick();
            with.getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(until(10000, () -> List.of(KITCHEN, LIVING).equals(groups(standIns).get(KITCHEN)) && Utils.allGroups.containsKey(KITCHEN)));
            assertEquals(KITCHEN, Utils.curUUID);
            assertTrue(Utils.allControllers.get(LIVING).active);
            MainPage.runUntil(200, () -> false);

            // With every room in the one group there is no group row; the member's row leaves it.
            assertTrue(Utils.sonosIndices.stream().noneMatch(index -> index.sonosRow == SonosIndex.SonosRow.Group));
            android.widget.Button leave = row(list, LIVING, false).itemView.findViewById(R.id.group_button);
            assertEquals(main.getString(R.string.sonostube_group_leave), leave.getText().toString());
            leave.performClick();
            assertTrue(until(10000, () -> groups(standIns).isEmpty() && Utils.allSingles.size() == 2));
            assertEquals(KITCHEN, Utils.curUUID);
        }
    }

    @Test
    public void volumeMuteAndPauseReachTheRoom() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            SonosController living = speaker(standIns, LIVING);
            RecyclerView list = openRoomList(main);
            assertTrue(until(5000, () -> Integer.valueOf(20).equals(Utils.volumes.get(LIVING)) && Integer.valueOf(30).equals(Utils.volumes.get(KITCHEN))));

            // The room's volume bar, let go at 45.
            SeekBar bar = row(list, LIVING, false).itemView.findViewById(R.id.volume_bar);
            Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            listener.setAccessible(true);
            bar.setProgress(45);
            ((SeekBar.OnSeekBarChangeListener) listener.get(bar)).onStopTrackingTouch(bar);
            assertTrue(until(5000, () -> living.getVolume() == 45));
            assertEquals(30, speaker(standIns, KITCHEN).getVolume());

            // The room's mute button, twice; then the player's volume button mutes the current room.
            View mute = row(list, LIVING, false).itemView.findViewById(R.id.volume_button);
            mute.performClick();
            assertTrue(until(5000, living::getMute));
            mute.performClick();
            assertTrue(until(5000, () -> !living.getMute()));
            main.ibVolume.performClick();
            assertTrue(until(5000, () -> living.getMute() && Boolean.TRUE.equals(Utils.mutes.get(LIVING))));

            // The volume keys step the current room by two; the lowest step stays at 0.
            main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertTrue(until(5000, () -> living.getVolume() == 47));
            living.setVolume(1);
            main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertTrue(until(5000, () -> Integer.valueOf(0).equals(Utils.volumes.get(LIVING))));
            assertEquals(0, living.getVolume());

            // A playing room's pause button pauses it, and only it.
            SonosController kitchen = speaker(standIns, KITCHEN);
            living.play(standIns.webBase + "/media/hL7kP2vQx9A/140.m4a", "");
            kitchen.play(standIns.webBase + "/media/hL3mR8wZt1B/140.m4a", "");
            assertTrue(until(10000, () -> state(standIns, LIVING).equals("PLAYING") && state(standIns, KITCHEN).equals("PLAYING")));
            row(list, KITCHEN, false).itemView.findViewById(R.id.pause_button).performClick();
            assertTrue(until(5000, () -> state(standIns, KITCHEN).equals("PAUSED_PLAYBACK")));
            assertEquals("PLAYING", state(standIns, LIVING));
            assertFalse(Utils.allGroups.containsKey(LIVING));
        }
    }
}
