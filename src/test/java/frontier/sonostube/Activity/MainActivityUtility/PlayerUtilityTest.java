package frontier.sonostube.Activity.MainActivityUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** A stored video is opened: ffprobe reads its length and ffmpeg extracts the mp3 track the speaker plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilityTest {

    @Test
    public void aStoredVideoGetsItsLengthAndAnMp3Track() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "clip.mkv");
        Process make = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=3",
                "-f", "lavfi", "-i", "color=size=64x64:duration=3", "-shortest", video.getPath()).start();
        assertEquals(0, make.waitFor());
        try (StandIns standIns = StandIns.start(true)) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                    Robolectric.setupService(SonosUpnpService.class).onBind(null));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Utils.curStorageVideo = null;

            main.playerUtility.loadStorageMedia(Uri.fromFile(video));
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                if (Utils.curStorageVideo != null && Utils.curStorageVideo.audioFile != null) break;
            }
        }
        assertNotNull(Utils.curStorageVideo);
        assertEquals(3000, Utils.curStorageVideo.duration, 100);
        assertEquals("mp3", Utils.curStorageVideo.audioExt);
        assertTrue(Utils.curStorageVideo.audioFile.length() > 0);
    }
}
