package frontier.sonostube.Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

/** The player service serves the current item to a Sonos room over HTTP on the phone's port. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private ServiceController<PlayerService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        Utils.curStorageVideo = null;
        Utils.curYTVideo = null;
    }

    private static HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Utils.Port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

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
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(audio.toPath(), data);
        Utils.curStorageVideo = new StorageMedia("s1", "Song", null, null, audio, "mp4", "m4a", 1000,
                "video/mp4", "audio/mp4", null);
        controller = Robolectric.buildService(PlayerService.class).create();
        assertEquals(252, shadowOf(controller.get()).getLastForegroundNotificationId());

        HttpURLConnection whole = get("/s1.m4a", null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, body(whole));

        HttpURLConnection part = get("/s1.m4a", "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/5000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), body(part));

        assertEquals(404, get("/other.m4a", null).getResponseCode());

        Utils.curStorageVideo = null;
        Utils.curYTVideo = new YouTubeMedia("yt1", "youtube#video");
        Utils.sonosAudioStreamUrl = "http://127.0.0.1:9/stream.mp4";
        HttpURLConnection stream = get("/yt1.mp4", null);
        assertEquals(302, stream.getResponseCode());
        assertEquals(Utils.sonosAudioStreamUrl, stream.getHeaderField("Location"));
    }

    @Test
    public void notificationCommandReachesTheActivityReceiver() {
        controller = Robolectric.buildService(PlayerService.class).create();
        List<String> got = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra("NOTIFICATION_MESSAGE"));
            }
        }, new IntentFilter("NOTIFICATION_ACTION"));
        // the notification's "Next" button, as PlayerNotificationManager hands it on
        controller.get().onCustomAction(null, "Next", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Next"), got);
    }
}
