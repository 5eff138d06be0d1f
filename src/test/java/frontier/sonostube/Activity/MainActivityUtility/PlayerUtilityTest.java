package frontier.sonostube.Activity.MainActivityUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** A stored video is opened on the main page: ffprobe reads its length and ffmpeg extracts the mp3 track for the speaker. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilityTest {

    @Test
    public void aStoredVideoGetsItsLengthAndAnMp3Track() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "clip.mkv");
        Process make = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=3",
                "-f", "lavfi", "-i", "color=size=64x64:duration=3", "-shortest", video.getPath()).start();
        assertEquals(0, make.waitFor());
        File tmp = new File(app.getFilesDir(), "tmp");
        try (StandIns standIns = StandIns.start(true)) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                    Robolectric.setupService(SonosUpnpService.class).onBind(null));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Utils.curStorageVideo = null;

            main.playerUtility.loadStorageMedia(Uri.fromFile(video));
            File[] tracks = null;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                tracks = tmp.listFiles((dir, name) -> name.endsWith(".mp3"));
                if (Utils.curStorageVideo != null && !Utils.bRunningFFmpeg && tracks != null && tracks.length == 1) break;
            }
            assertNotNull(Utils.curStorageVideo);
            assertEquals(3000, Utils.curStorageVideo.duration, 100);
            assertEquals(1, tracks.length);
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                    "-of", "default=nw=1:nk=1", tracks[0].getPath()).start();
            assertEquals("mp3", new String(probe.getInputStream().readAllBytes()).trim());
            assertTrue(tracks[0].length() > 0);
        }
    }
}
