/*
 * Drives MainActivity under Robolectric against a StandIns environment that each test opens in
 * try-with-resources, so it closes even when an assertion fails. Most checks poll with
 * MainPage.runUntil until the phone's player (playerUtility.isPlaying, playerPosition,
 * Utils.curYTVideo) and the current room's reading from MainPage.room agree. That reading holds
 * the transport state at index 0, an "h:mm:ss" position at index 1 and the playing URI at index 2.
 * The app and the assertions share state only through static Utils fields, so setUp resets them
 * before every test and tearDown stops the main page after it.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import static frontier.sonostube.MainPage.row;
import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.InfoFragment;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;
import frontier.sonostube.Utils.PlayOrder;
import frontier.sonostube.YouTube.YouTube;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandIns;

/**
 * Playing on the room: a video chosen on the search page plays on the current room with the picture
 * on the phone, the player's buttons act on both, the play order and the preferred quality pick
 * what plays, stored files are converted for the room, calls and the picture-in-picture buttons
 * pause, and the error paths end in a message.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilityTest {
    /**
     * Robolectric's application, used here for system services, the permission grant and the
     * package manager's feature flags.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Utils fields are static and outlive a test, so each test starts paid, with no trial limit,
     * auto quality, queue mode in list order, alarms and call pausing off, and no sync or delay; a
     * test that needs other values sets them after this runs.
     */
    @Before
    public void setUp() {
        // A paid app, set here among the tests only; the trial test clears it.
        Utils.activated = true;
        Utils.limitDate = null;
        Utils.preferredMediaType = "auto";
        Utils.selPlayOrder = PlayOrder.KeepOrder;
        Utils.selListMode = Utils.ListMode.Queue;
        Utils.disableAlarm = false;
        Utils.pauseWhenCall = false;
        Utils.enabledAdvancedSync = false;
        Utils.videoDelay = 0;
        Utils.curYTVideo = null;
    }

    /**
     * Runs after every test, failed or not; the StandIns of each test is closed by its own try
     * block.
     */
    @After
    public void tearDown() throws Exception {
        MainPage.stop();
    }

    /**
     * Only the id, the kind and a title equal to the id are set; every other field is left as this
     * constructor leaves it.
     */
    private static YouTubeMedia video(String id) {
        YouTubeMedia media = new YouTubeMedia(id, "youtube#video");
        media.title = id;
        return media;
    }

    /** A three-video queue under the player, the second one playing on the room. */
    private static List<YouTubeMedia> playQueue(MainActivity main, StandIns standIns) throws Exception {
        // Three videos with the second one played, so that both step buttons have a neighbour:
        // next goes to the third and previous back to the second.
        List<YouTubeMedia> queue = Arrays.asList(video("hL7kP2vQx9A"), video("hL3mR8wZt1B"), video("cV2bN7xKa4E"));
        // The list is placed under the player before playing, because the play order and the step
        // buttons pick from it.
        main.clearAddDetailList(queue);
        main.playerUtility.playYouTubeMedia(queue.get(1));
        // Returns only once the phone and the room both play the second video; the list is
        // returned for tests that need the items.
        assertPlaying(main, standIns, "hL3mR8wZt1B");
        return queue;
    }

    /** The phone plays the video and the room its sound from the phone's server. */
    private static void assertPlaying(MainActivity main, StandIns standIns, String id) throws Exception {
        // The room is looked up by Utils.curUUID when called, so a test that swaps the controller
        // under that uuid is checked against the new one.
        SonosController room = Utils.allControllers.get(Utils.curUUID);
        // A one-slot array, because the lambda can only capture effectively final locals but has
        // to write the reading.
        String[][] state = new String[1][];
        boolean playing = MainPage.runUntil(30000, () -> {
            try {
                // The phone is checked first; while it is not yet playing this video, the room is
                // not asked at all.
                if (!main.playerUtility.isPlaying() || Utils.curYTVideo == null || !Utils.curYTVideo.mediaId.equals(id)) return false;
                state[0] = MainPage.room(standIns, room);
                return state[0][0].equals("PLAYING") && state[0][2].equals("http://127.0.0.1:" + Utils.Port + "/" + id + ".mp4");
            } catch (Exception e) {
                // A room that cannot be read yet counts as not ready, so polling goes on until the
                // limit instead of failing at once.
                return false;
            }
        });
        // On timeout the message carries the phone's state, position and stream URL plus a fresh
        // room reading, to show which side fell behind.
        assertTrue("phone " + main.playerUtility.isPlaying() + " at " + main.playerPosition + ", video " + Utils.videoStreamUrl
                + ", room " + Arrays.toString(MainPage.room(standIns, room)), playing);
    }

    /**
     * Only the transport state, e.g. PLAYING, PAUSED_PLAYBACK or STOPPED.
     */
    private static String roomState(StandIns standIns) throws Exception {
        return MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[0];
    }

    /**
     * Turns the room's "h:mm:ss" into seconds, e.g. "0:01:12" gives 0*3600 + 1*60 + 12 = 72; a
     * time with fewer than three parts throws an index error and a non-number a
     * NumberFormatException.
     */
    private static long seconds(String time) {
        String[] hms = time.split(":");
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    /**
     * Waits for a showing MaterialDialog whose content contains the text, not equals it, and
     * returns null if none came within the limit, which callers catch with assertNotNull.
     */
    private static MaterialDialog dialogSaying(String text) throws Exception {
        MaterialDialog[] found = new MaterialDialog[1];
        MainPage.runUntil(20000, () -> {
            // The latest dialog may be null or of another kind, and instanceof rejects both before
            // the cast.
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog) {
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                // A dialog built without content has no content view, so that is checked before
                // reading its text.
                if (dialog.isShowing() && dialog.getContentView() != null && dialog.getContentView().getText().toString().contains(text))
                    found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Goes the whole way from the launcher: discovery finds the saved room, hands over to
     * MainActivity, and two search results are played one after the other.
     */
    @Test
    public void aSearchResultChosenAfterTheStartPlaysOnTheRoomWithThePictureOnThePhone() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            // The phone is on Wi-Fi with this machine's address; the rooms were saved at an earlier start.
            ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
            Network network = manager.getActiveNetwork();
            // Robolectric's connectivity reports Wi-Fi with a loopback link address, so the app
            // sees a Wi-Fi network on this machine's address.
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
            LinkProperties properties = new LinkProperties();
            properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
            shadowOf(manager).setLinkProperties(network, properties);
            // A synchronized list holding only the StandIns room host, with its port, as if saved
            // on an earlier start.
            Utils.savedIPs = Collections.synchronizedList(new ArrayList<>(Collections.singletonList(standIns.sonosHost)));
            Utils.savedPort = standIns.sonosPort;
            // Known rooms and the address are cleared, so discovery has to find the room again
            // from the saved list.
            Utils.allControllers.clear();
            Utils.ip = null;
            DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // One-slot holder for the intent that discovery starts next; the wait ends once one
            // exists, and that intent builds MainActivity.
            Intent[] next = new Intent[1];
            assertTrue(MainPage.runUntil(20000, () -> (next[0] = shadowOf(discovery).getNextStartedActivity()) != null));
            Utils.initialized = false;
            MainActivity main = MainPage.start(Robolectric.buildActivity(MainActivity.class, next[0]));
            RecyclerView results = main.findViewById(R.id.search_list);
            // At least two rows are needed because the loop below taps the first two.
            assertTrue(MainPage.runUntil(20000, () -> results.getChildCount() >= 2));

            String first = null;
            // On the first pass first is null, so assertNotEquals passes; on the second it checks
            // that the second row started another video.
            for (int row = 0; row < 2; row++) {
                results.getChildAt(row).findViewById(R.id.video_item_select).performClick();
                assertTrue(MainPage.runUntil(5000, () -> Utils.curYTVideo != null));
                String id = Utils.curYTVideo.mediaId;
                assertPlaying(main, standIns, id);
                // The phone shows the 360p stream the configured parser service found; the room
                // gets the same stream through the phone's server.
                assertTrue(Utils.videoStreamUrl.endsWith("/media/" + id + "/18.mp4"));
                // With auto quality the phone and the room share one stream URL, and the room
                // reaches it through the phone's server.
                assertEquals(Utils.videoStreamUrl, Utils.sonosAudioStreamUrl);
                assertFalse(Utils.bLocalParser);
                // The newest entry of the playback history sits at index 0.
                assertEquals(id, Utils.playbackHistory.get(0));
                assertEquals(View.VISIBLE, main.lPlayer.getVisibility());
                assertNotEquals(first, id);
                first = id;
            }
        }
    }

    @Test
    public void theTrialCheckAndTheRoomsComeFirstAndARoomOrStreamThatFailsEndsInAMessage() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            RecyclerView results = main.findViewById(R.id.search_list);
            assertTrue(MainPage.runUntil(20000, () -> results.getChildCount() >= 1));
            // One row view is tapped in all the cases below; only the app's state changes between
            // taps.
            View row = results.getChildAt(0).findViewById(R.id.video_item_select);

            // Unpaid with a trial started three days ago: nothing plays and OK leads to the info page.
            Utils.activated = false;
            // Three days back is 3 × 86,400,000 ms = 259,200,000 ms before now.
            Utils.limitDate = new Date(System.currentTimeMillis() - 3 * 86400000L);
            row.performClick();
            // The latest dialog is the one the tap opened; its positive button is pressed as a
            // user would.
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // A condition that is never true makes runUntil wait out its whole limit, giving the
            // fragment change time to happen.
            MainPage.runUntil(300, () -> false);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
            assertNull(Utils.curYTVideo);
            // The room was never asked to play, so it is still stopped.
            assertEquals("STOPPED", roomState(standIns));

            // No rooms known: a message instead of playing.
            Utils.activated = true;
            // The rooms are copied before clearing, so they can be put back by uuid afterwards.
            List<SonosController> rooms = new ArrayList<>(Utils.allControllers.values());
            Utils.allControllers.clear();
            row.performClick();
            // The message is compared exactly with the string resource the app shows.
            assertEquals(main.getString(R.string.sonostube_no_sonos), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
            assertNull(Utils.curYTVideo);
            for (SonosController room : rooms) Utils.allControllers.put(room.uuid, room);

            // The stream parser finds nothing for a live broadcast (played from the queue).
            Utils.selListMode = Utils.ListMode.Queue;
            // Called directly with queue mode set, without a list under the player.
            main.playerUtility.playYouTubeMedia(video("hL5gT1eWq3D"));
            assertNotNull(dialogSaying(main.getString(R.string.sonostube_error_video)));
            // The error leaves the phone's player stopped.
            assertFalse(main.playerUtility.isPlaying());

            // The current room does not answer: after the retries, the room error.
            SonosController silent = new SonosController("127.0.0.1", 9);
            silent.uuid = Utils.curUUID;
            silent.name = "Living Room";
            Utils.allControllers.put(Utils.curUUID, silent);
            main.playerUtility.playYouTubeMedia(video("hL7kP2vQx9A"));
            // The room error is expected rather than the video error, so the stream was found and
            // the room step failed.
            assertNotNull(dialogSaying(main.getString(R.string.sonostube_error_init)));
            assertFalse(main.playerUtility.isPlaying());
        }
    }

    @Test
    public void thePlayersButtonsPauseSeekReplayStepAndCloseOnTheRoomToo() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            playQueue(main, standIns);
            // The middle video of three shows both step buttons.
            assertEquals(View.VISIBLE, main.ibPrev.getVisibility());
            assertEquals(View.VISIBLE, main.ibNext.getVisibility());

            // The play button toggles: this click pauses both sides, and the next one resumes
            // both.
            main.ibPlay.performClick();
            assertTrue(MainPage.runUntil(5000, () -> {
                try {
                    return !main.playerUtility.isPlaying() && roomState(standIns).equals("PAUSED_PLAYBACK");
                } catch (Exception e) {
                    return false;
                }
            }));
            main.ibPlay.performClick();
            assertPlaying(main, standIns, "hL3mR8wZt1B");

            // Dragging the position bar to 60 % moves the phone and the room to 12 s of the 20 s video.
            Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            listener.setAccessible(true);
            SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) listener.get(main.sbProgress);
            drag.onStartTrackingTouch(main.sbProgress);
            main.sbProgress.setProgress(600);
            drag.onProgressChanged(main.sbProgress, 600, true);
            drag.onStopTrackingTouch(main.sbProgress);
            assertPlaying(main, standIns, "hL3mR8wZt1B");
            SonosController room = Utils.allControllers.get(Utils.curUUID);
            // Allows 500 ms of slack around 12,000 ms on the phone, and at least 11 whole seconds
            // on the room, which reports only whole seconds.
            assertTrue(main.playerPosition >= 11500);
            assertTrue(seconds(MainPage.room(standIns, room)[1]) >= 11);

            // Replay restarts from the top: under 5000 ms on the phone and under 6 seconds on the
            // room.
            main.ibReplay.performClick();
            assertTrue(MainPage.runUntil(10000, () -> main.playerUtility.isPlaying() && main.playerPosition < 5000));
            assertTrue(seconds(MainPage.room(standIns, room)[1]) < 6);

            // Next moves to the third video and previous back to the second, each checked on both
            // sides.
            main.ibNext.performClick();
            assertPlaying(main, standIns, "cV2bN7xKa4E");
            main.ibPrev.performClick();
            assertPlaying(main, standIns, "hL3mR8wZt1B");

            // Closing the player (its notification's close button) stops the room.
            main.helperUtility.closePlayer();
            assertTrue(MainPage.runUntil(5000, () -> {
                try {
                    return roomState(standIns).equals("STOPPED");
                } catch (Exception e) {
                    return false;
                }
            }));
            assertNull(Utils.curYTVideo);
            assertFalse(main.playerUtility.isPlaying());
        }
    }

    /**
     * Only the choice made at a video's end is checked: the ids are plain strings and nothing
     * waits for playing.
     */
    @Test
    public void theEndOfAVideoPlaysWhatThePlayOrderPicks() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            List<YouTubeMedia> queue = Arrays.asList(video("a1"), video("b2"), video("c3"));
            main.clearAddDetailList(queue);
            // A short pause so the list is in place before the first play.
            MainPage.runUntil(100, () -> false);

            // In list order, ending the last item keeps it current and leaves no next video.
            main.playerUtility.playYouTubeMedia(queue.get(2));
            main.playerUtility.onCompletion(main.player);
            assertEquals("c3", Utils.curYTVideo.mediaId);
            assertNull(Utils.nextYTVideo);

            // Repeat-all wraps from the last item to the first, and the one that ended becomes the
            // previous video.
            Utils.selPlayOrder = PlayOrder.RepeatAll;
            main.playerUtility.playYouTubeMedia(queue.get(2));
            main.playerUtility.onCompletion(main.player);
            assertEquals("a1", Utils.curYTVideo.mediaId);
            assertEquals("c3", Utils.preYTVideo.mediaId);

            // Repeat-one keeps the same video current; the next video is still its list neighbour.
            Utils.selPlayOrder = PlayOrder.RepeatOne;
            main.playerUtility.onCompletion(main.player);
            assertEquals("a1", Utils.curYTVideo.mediaId);
            assertEquals("b2", Utils.nextYTVideo.mediaId);
        }
    }

    @Test
    public void resyncAndTheSyncButtonsKeepThePictureWithTheRoom() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            // Set before the activity starts, since it is read during start.
            Utils.enabledAdvancedSync = true;
            MainActivity main = MainPage.start(standIns);
            playQueue(main, standIns);

            // The room reports whole seconds: in step, it shows at most a second less than the phone.
            main.ibResync.performClick();
            assertPlaying(main, standIns, "hL3mR8wZt1B");
            // lead is room minus phone in ms; the room truncates to whole seconds, e.g. phone
            // 12,700 ms and room "0:00:12" give 12,000 − 12,700 = −700, inside the allowed −1600
            // to 600.
            long lead = seconds(MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[1]) * 1000 - main.playerPosition;
            assertTrue("room ahead by " + lead, lead > -1600 && lead < 600);

            // A video delay of 2 s set in the settings: stored, and the picture now trails the room by 2 s.
            main.vBottomNav.setSelectedItemId(R.id.navigation_settings);
            MainPage.runUntil(200, () -> false);
            // The seek listener is reached by reflection as in the button test; only its
            // stop-tracking call is needed to store the value.
            SeekBar delay = main.findViewById(R.id.video_delay_bar);
            Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            listener.setAccessible(true);
            delay.setProgress(40);
            ((SeekBar.OnSeekBarChangeListener) listener.get(delay)).onStopTrackingTouch(delay);
            // The assertion shows that progress 40 stores a delay of 2 seconds.
            assertEquals(2f, Utils.sharedPref.getFloat(main.getString(R.string.key_video_delay), 0f), 0f);
            // A new delay first pauses the phone's player; assertPlaying then waits for it to run
            // again with the room.
            assertTrue(MainPage.runUntil(3000, () -> !main.playerUtility.isPlaying()));
            assertPlaying(main, standIns, "hL3mR8wZt1B");
            lead = seconds(MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[1]) * 1000 - main.playerPosition;
            // The room should now be about 2000 ms ahead; 700 to 2600 leaves room for whole-second
            // reports and polling lag.
            assertTrue("room ahead by " + lead, lead > 700 && lead < 2600);

            // The picture half a second later: half speed for a second (the buttons show once the picture runs).
            assertTrue(MainPage.runUntil(5000, () -> main.ibBackward.getVisibility() == View.VISIBLE));
            // Half speed for the one second the looper is idled moves the picture 1 s × (1 − 0.5)
            // = 0.5 s behind, after which the speed is back to normal.
            main.ibBackward.performClick();
            assertEquals(0.5f, VideoPlayer.getPlayer().getPlaybackParameters().speed, 0f);
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertEquals(1f, VideoPlayer.getPlayer().getPlaybackParameters().speed, 0f);
        }
    }

    @Test
    public void hdPicksTheHighStreamAndAStreamThatFailsFallsBackToTheRoomsOne() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            // HD chosen in the settings' quality list: kept for the next start.
            main.vBottomNav.setSelectedItemId(R.id.navigation_settings);
            MainPage.runUntil(200, () -> false);
            // The row at index 1 of the quality list is the one that stores "hd".
            MainPage.row(main.findViewById(R.id.media_type_list), 1).itemView.findViewById(R.id.media_type_item_title).performClick();
            assertEquals("hd", Utils.sharedPref.getString(main.getString(R.string.key_preferred_media_type), null));
            main.playerUtility.playYouTubeMedia(video("hL3mR8wZt1B"));
            assertPlaying(main, standIns, "hL3mR8wZt1B");
            // 720p picture with its own sound track on the phone; the room has the 360p stream.
            assertTrue(Utils.videoStreamUrl.endsWith("/136.mp4"));
            assertTrue(Utils.playerAudioStreamUrl.endsWith("/140.m4a"));
            assertTrue(Utils.sonosAudioStreamUrl.endsWith("/18.mp4"));

            // The phone's stream fails before it played: the room's stream takes its place.
            main.runOnUiThread(() -> main.playerUtility.onError("ERROR_CODE_IO_BAD_HTTP_STATUS"));
            assertTrue(MainPage.runUntil(5000, () -> Utils.videoStreamUrl.endsWith("/18.mp4")));
            // The fallback stream carries its own sound, so no separate track is kept for the
            // phone.
            assertNull(Utils.playerAudioStreamUrl);
            assertPlaying(main, standIns, "hL3mR8wZt1B");
        }
    }

    /**
     * Builds a six-second file in the cache directory from ffmpeg's lavfi sine and 64x64 test
     * pattern, with the caller's codec options before the path; -y overwrites a file of the same
     * name, and the exit code must be 0, so ffmpeg has to be on the PATH.
     */
    private static File make(String name, String... output) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=6",
                "-f", "lavfi", "-i", "testsrc=size=64x64:duration=6", "-shortest"));
        command.addAll(Arrays.asList(output));
        command.add(file.getPath());
        // inheritIO sends ffmpeg's errors to the test's own output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }

    /** The library's "play from storage" row asks for an audio or video file; the file is picked. */
    private static void pick(MainActivity main, File file) {
        main.findViewById(R.id.storage_play_title).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * After a video, a video file picked in the library: ffprobe gives its length and ffmpeg its sound
     * as mp3, which the room then plays from the phone's server.
     */
    @Test
    public void aVideoFilePickedInTheLibraryGetsItsLengthAndAnMp3TrackThatTheRoomPlays() throws Exception {
        // An mkv with an mpeg4 picture; its sound codec is left to ffmpeg's choice.
        File video = make("clip.mkv", "-c:v", "mpeg4");
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            // A video played first: the player runs (its first start under Robolectric holds the main
            // thread longer than ffmpeg needs for the short file, whose result would then be dropped).
            main.playerUtility.playYouTubeMedia(video("hL7kP2vQx9A"));
            assertPlaying(main, standIns, "hL7kP2vQx9A");
            main.vBottomNav.setSelectedItemId(R.id.navigation_library);
            MainPage.runUntil(200, () -> false);

            pick(main, video);
            assertTrue("room " + Arrays.toString(MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))), MainPage.runUntil(30000, () -> {
                try {
                    // Done when the stored video exists, its sound track has been written, the
                    // phone plays and the room plays.
                    return Utils.curStorageVideo != null && Utils.curStorageVideo.audioFile != null && main.playerUtility.isPlaying()
                            && roomState(standIns).equals("PLAYING");
                } catch (Exception e) {
                    return false;
                }
            }));
            assertNull(Utils.curYTVideo);
            // Six seconds of source give 6000 ms, give or take 100.
            assertEquals(6000, Utils.curStorageVideo.duration, 100);
            // ffprobe prints only the codec name of each stream of the written sound file, so
            // "mp3" means exactly one mp3 stream.
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                    "-of", "default=nw=1:nk=1", Utils.curStorageVideo.audioFile.getPath()).start();
            assertEquals("mp3", new String(probe.getInputStream().readAllBytes()).trim());
            // The room plays the sound file from the phone's server, named by the media id with an
            // mp3 ending.
            assertEquals("http://127.0.0.1:" + Utils.Port + "/" + Utils.curStorageVideo.mediaId + ".mp3",
                    MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[2]);
        }
    }

    @Test
    public void aStoredVideoThePhoneCannotPlayIsConvertedToMp4() throws Exception {
        // A wmv file with wmv2 picture and wmav2 sound.
        File video = make("clip.wmv", "-c:v", "wmv2", "-c:a", "wmav2");
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            // After a video, as above.
            main.playerUtility.playYouTubeMedia(video("hL7kP2vQx9A"));
            assertPlaying(main, standIns, "hL7kP2vQx9A");
            // Loaded by URI directly, without going through the picker.
            main.playerUtility.loadStorageMedia(Uri.fromFile(video));
            assertTrue("room " + Arrays.toString(MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))),
                    MainPage.runUntil(60000, () -> main.playerUtility.isPlaying() && "mp4".equals(Utils.curStorageVideo.videoExt)));
            // The converted file exists and is not empty.
            assertTrue(new File(Utils.curStorageVideo.videoUri.getPath()).length() > 0);
            assertEquals("http://127.0.0.1:" + Utils.Port + "/" + Utils.curStorageVideo.mediaId + ".mp3",
                    MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[2]);
        }
    }

    @Test
    public void aCallAndThePictureInPicturePauseButtonPauseTheRoom() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            // The phone-state permission lets the app follow calls, and the picture-in-picture
            // feature flag is set before the activity starts so it can be checked there.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
            Utils.pauseWhenCall = true;
            MainActivity main = MainPage.start(standIns);
            playQueue(main, standIns);

            TelephonyManager phone = app.getSystemService(TelephonyManager.class);
            // A ringing call pauses both sides; going back to idle resumes them.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
            assertTrue(MainPage.runUntil(5000, () -> {
                try {
                    return !main.playerUtility.isPlaying() && roomState(standIns).equals("PAUSED_PLAYBACK");
                } catch (Exception e) {
                    return false;
                }
            }));
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
            assertPlaying(main, standIns, "hL3mR8wZt1B");

            // The picture-in-picture window's pause button.
            assertTrue(main.isSupportPIP);
            // The private pipAction builds the same RemoteAction the picture-in-picture window
            // shows; sending its intent stands for a tap on its pause button.
            Method action = MainActivity.class.getDeclaredMethod("pipAction", String.class, int.class);
            action.setAccessible(true);
            ((RemoteAction) action.invoke(main, "Pause", android.R.drawable.ic_media_pause)).getActionIntent().send();
            assertTrue(MainPage.runUntil(5000, () -> {
                try {
                    return !main.playerUtility.isPlaying() && roomState(standIns).equals("PAUSED_PLAYBACK");
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void theRoomsAlarmsAreOffWhileThePlayerIsOpen() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start(standIns);
            SonosController room = Utils.allControllers.get(Utils.curUUID);
            // One alarm is enabled on the room at the start.
            assertEquals(1, Utils.onAlarms.size());
            main.vBottomNav.setSelectedItemId(R.id.navigation_settings);
            MainPage.runUntil(200, () -> false);
            View setting = main.findViewById(R.id.disable_alarm);
            // Turning the setting on while nothing plays leaves the room's alarm in place.
            setting.performClick();
            assertTrue(Utils.disableAlarm);
            MainPage.runUntil(500, () -> false);
            assertEquals(1, room.listAlarms().size());

            // Opening the player with the setting on removes the room's alarms.
            main.playerUtility.playYouTubeMedia(video("hL7kP2vQx9A"));
            assertTrue(MainPage.runUntil(10000, () -> room.listAlarms().isEmpty()));
            // With the player open, the setting's switch adds the alarm back and then removes it
            // again.
            setting.performClick();
            assertTrue(MainPage.runUntil(5000, () -> room.listAlarms().size() == 1));
            setting.performClick();
            assertTrue(MainPage.runUntil(5000, () -> room.listAlarms().isEmpty()));

            // Closing the player brings the alarm back.
            main.helperUtility.closePlayer();
            assertTrue(MainPage.runUntil(5000, () -> room.listAlarms().size() == 1));
        }
    }

    /**
     * The media ids in list order, so whole lists can be compared.
     */
    private static List<String> ids(List<YouTubeMedia> list) {
        List<String> ids = new ArrayList<>();
        for (YouTubeMedia media : list) ids.add(media.mediaId);
        return ids;
    }

    @Test
    public void aVideoFromTheResultsPlaysWithItsRelatedVideosAndTheFirstFollowsWhenItEnds() throws Exception {
        // Reset before this test's environment starts, which then waits for the search results and
        // rooms.
        MainPage.reset();
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start();
            assertTrue(until(() -> !Utils.searchList.isEmpty() && !Utils.allControllers.isEmpty(), 15000));
            // Paid, so that the tap plays.
            Utils.activated = true;
            SearchFragment page = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
            RecyclerView results = page.getView().findViewById(R.id.search_list);
            // The row is found by the video's index in the search list; an id missing from the
            // list gives index −1 and the lookup fails.
            row(results, ids(Utils.searchList).indexOf("hL7kP2vQx9A")).itemView.findViewById(R.id.video_item_select).performClick();
            // A tap on a result switches the list under the player to related mode.
            assertEquals(Utils.ListMode.Related, Utils.selListMode);
            assertEquals("hL7kP2vQx9A", Utils.curYTVideo.mediaId);
            // The watch-next data is gone (get_video_info), so the video API's related search gives the list.
            assertTrue(until(() -> Utils.nextYTVideo != null && !Utils.detailList.isEmpty(), 15000));
            List<String> related = ids(Utils.detailList);
            // The related list holds neither the playing video nor cV8jM3pLs5F.
            assertFalse(related.contains("hL7kP2vQx9A"));
            assertFalse(related.contains("cV8jM3pLs5F"));
            String next = related.get(0);
            // The first related video is the one queued to play next.
            assertEquals(next, Utils.nextYTVideo.mediaId);
            // The fetch's thread ends: the next button is shown from the UI thread.
            assertTrue(until(() -> !YouTube.fetchingRelated, 5000));

            // Ending the video in related mode plays the queued next one, and a new related list
            // is then fetched for it.
            main.playerUtility.onCompletion(main.player);
            ShadowLooper.idleMainLooper();
            assertEquals(next, Utils.curYTVideo.mediaId);
            // The next list puts what has played last.
            assertTrue(until(() -> Utils.nextYTVideo != null && !Utils.detailList.isEmpty() && !ids(Utils.detailList).equals(related), 15000));
            List<String> second = ids(Utils.detailList);
            assertEquals("hL7kP2vQx9A", second.get(second.size() - 1));

            // Autoplay switched off under the player: the end of the video plays nothing more.
            RecyclerView detail = main.rvDetail;
            // The autoplay switch sits in the first row under the player; unchecking it stores
            // false for the autoplay key.
            Switch autoplay = row(detail, 0).itemView.findViewById(R.id.autoplay);
            autoplay.setChecked(false);
            assertFalse(Utils.sharedPref.getBoolean(main.getString(R.string.key_autoplay), true));
            // With autoplay off, the end of the video leaves the same video current.
            main.playerUtility.onCompletion(main.player);
            ShadowLooper.idleMainLooper();
            assertEquals(next, Utils.curYTVideo.mediaId);
        }
    }
}
