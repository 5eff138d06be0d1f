package frontier.sonostube.Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.StorageMedia;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIns;

/**
 * The player service serves the current item to a Sonos room over HTTP on the phone's port, and its media
 * notification's buttons act on the player and the room; tapping it brings the main page back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Kept in a field so tearDown can destroy the service.
     */
    private ServiceController<PlayerService> controller;

    @After
    public void tearDown() throws Exception {
        // Null when a test never built the service, as in the notification test.
        if (controller != null) controller.destroy();
        MainPage.stop();
        Utils.curStorageVideo = null;
        Utils.curYTVideo = null;
    }

    /**
     * Redirects are not followed, so a 302 and its Location header stay readable; the Range header
     * is sent only when given.
     */
    private static HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Utils.Port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /**
     * HttpURLConnection's getInputStream throws on error statuses, so this is only called on 200
     * and 206 answers.
     */
    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void servesStoredAudioWholeAndByRangeAndRedirectsYouTubeStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File audio = new File(app.getCacheDir(), "song.m4a");
        byte[] data = new byte[5000];
        // (byte)(i * 7) wraps modulo 256, e.g. i = 40 gives 280, stored as 24; 7 is odd, so the
        // pattern repeats only every 256 bytes and a range served from the wrong offset would not
        // match.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(audio.toPath(), data);
        Utils.curStorageVideo = new StorageMedia("s1", "Song", null, null, audio, "mp4", "m4a", 1000,
                "video/mp4", "audio/mp4", null);
        controller = Robolectric.buildService(PlayerService.class).create();
        // The service is already in the foreground after create(); the second test looks the
        // notification up by this same id.
        assertEquals(252, shadowOf(controller.get()).getLastForegroundNotificationId());

        HttpURLConnection whole = get("/s1.m4a", null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, body(whole));

        // The range is inclusive, 1000 bytes from 1000 to 1999, so copyOfRange needs the exclusive
        // end 2000; the header also carries the full length 5000.
        HttpURLConnection part = get("/s1.m4a", "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/5000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), body(part));

        // Only the current item's id answers; any other name gets 404.
        assertEquals(404, get("/other.m4a", null).getResponseCode());

        Utils.curStorageVideo = null;
        // With no stored item, the YouTube item's id is answered with a 302 to
        // Utils.sonosAudioStreamUrl; nothing connects to that address since redirects are not
        // followed.
        Utils.curYTVideo = new YouTubeMedia("yt1", "youtube#video");
        Utils.sonosAudioStreamUrl = "http://127.0.0.1:9/stream.mp4";
        HttpURLConnection stream = get("/yt1.mp4", null);
        assertEquals(302, stream.getResponseCode());
        assertEquals(Utils.sonosAudioStreamUrl, stream.getHeaderField("Location"));
    }

    /** The phone's player and the room's transport show the video. */
    private static boolean playing(MainActivity main, StandIns standIns, String id) {
        // room[0] is read as the transport state and room[2] as the playing URI, which must be
        // this phone's URL for the id; any exception while the room is not ready yet counts as not
        // playing.
        try {
            String[] room = MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID));
            return main.playerUtility.isPlaying() && Utils.curYTVideo.mediaId.equals(id) && room[0].equals("PLAYING")
                    && room[2].equals("http://127.0.0.1:" + Utils.Port + "/" + id + ".mp4");
        } catch (Exception notYet) {
            return false;
        }
    }

    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions)
            if (action.title.toString().equals(title)) return action;
        throw new AssertionError("no " + title + " button");
    }

    @Test
    public void theNotificationsButtonsStepPauseAndCloseThePlayerAndTheRoomAndItsTapOpensTheMainPage() throws Exception {
        try (StandIns standIns = StandIns.start(true)) {
            Utils.activated = true;
            Utils.selListMode = Utils.ListMode.Queue;
            Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
            MainActivity main = MainPage.start(standIns);
            List<YouTubeMedia> queue = new ArrayList<>();
            for (String id : new String[] {"hL7kP2vQx9A", "hL3mR8wZt1B", "cV2bN7xKa4E"}) {
                YouTubeMedia media = new YouTubeMedia(id, "youtube#video");
                media.title = id;
                queue.add(media);
            }
            // The middle video of three is played, so there is one before and one after it.
            main.clearAddDetailList(queue);
            main.playerUtility.playYouTubeMedia(queue.get(1));
            assertTrue(MainPage.runUntil(30000, () -> playing(main, standIns, "hL3mR8wZt1B")));

            // With a video before and after, the notification has all four buttons.
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            Notification[] shown = new Notification[1];
            // The one-element array carries the notification out of the lambda; polling is needed
            // because the notification is updated after playback starts.
            assertTrue(MainPage.runUntil(5000, () -> (shown[0] = shadowOf(manager).getNotification(252)) != null && shown[0].actions != null
                    && shown[0].actions.length >= 4));
            List<String> titles = new ArrayList<>();
            for (Notification.Action a : shown[0].actions) titles.add(a.title.toString());
            assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Prev", "Pause", "Next", "Close")));

            // Next moves to cV2bN7xKa4E, the last in the queue, after which the rebuilt
            // notification must drop its Next button.
            action(shown[0], "Next").actionIntent.send();
            assertTrue(MainPage.runUntil(30000, () -> playing(main, standIns, "cV2bN7xKa4E")));
            // The last video has no next button.
            assertTrue(MainPage.runUntil(5000, () -> {
                Notification n = shadowOf(manager).getNotification(252);
                for (Notification.Action a : n.actions) if (a.title.toString().equals("Next")) return false;
                return true;
            }));

            action(shadowOf(manager).getNotification(252), "Pause").actionIntent.send();
            assertTrue(MainPage.runUntil(5000, () -> {
                try {
                    return !main.playerUtility.isPlaying()
                            && MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[0].equals("PAUSED_PLAYBACK");
                } catch (Exception notYet) {
                    return false;
                }
            }));

            // A tap on the notification brings the running main page to the front.
            Intent open = shadowOf(shadowOf(manager).getNotification(252).contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // Masked so other flags on the intent do not affect the check; both SINGLE_TOP and
            // CLEAR_TOP must be set.
            assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    open.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));

            // Close must clear the current video on the phone and leave the room STOPPED.
            action(shadowOf(manager).getNotification(252), "Close").actionIntent.send();
            assertTrue(MainPage.runUntil(5000, () -> {
                try {
                    return Utils.curYTVideo == null
                            && MainPage.room(standIns, Utils.allControllers.get(Utils.curUUID))[0].equals("STOPPED");
                } catch (Exception notYet) {
                    return false;
                }
            }));
        }
    }
}
