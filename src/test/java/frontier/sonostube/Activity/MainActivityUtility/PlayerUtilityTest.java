package frontier.sonostube.Activity.MainActivityUtility;

import static frontier.sonostube.MainPage.row;
import static frontier.sonostube.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.MainPage;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/**
 * A stored video is opened on the main page: ffprobe reads its length and ffmpeg extracts the mp3 track for the speaker.
 * A video picked from the search results plays with its related videos, and the first of them follows.
 */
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

    private static List<String> ids(List<YouTubeMedia> list) {
        List<String> ids = new ArrayList<>();
        for (YouTubeMedia media : list) ids.add(media.mediaId);
        return ids;
    }

    @Test
    public void aVideoFromTheResultsPlaysWithItsRelatedVideosAndTheFirstFollowsWhenItEnds() throws Exception {
        MainPage.reset();
        try (StandIns standIns = StandIns.start(true)) {
            MainActivity main = MainPage.start();
            assertTrue(until(() -> !Utils.searchList.isEmpty() && !Utils.allControllers.isEmpty(), 15000));
            // Paid, so that the tap plays.
            Utils.activated = true;
            SearchFragment page = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
            RecyclerView results = page.getView().findViewById(R.id.search_list);
            row(results, ids(Utils.searchList).indexOf("hL7kP2vQx9A")).itemView.findViewById(R.id.video_item_select).performClick();
            assertEquals(Utils.ListMode.Related, Utils.selListMode);
            assertEquals("hL7kP2vQx9A", Utils.curYTVideo.mediaId);
            // The watch-next data is gone (get_video_info), so the video API's related search gives the list.
            assertTrue(until(() -> Utils.nextYTVideo != null && !Utils.detailList.isEmpty(), 15000));
            List<String> related = ids(Utils.detailList);
            assertFalse(related.contains("hL7kP2vQx9A"));
            assertFalse(related.contains("cV8jM3pLs5F"));
            String next = related.get(0);
            assertEquals(next, Utils.nextYTVideo.mediaId);

            main.playerUtility.onCompletion(main.player);
            ShadowLooper.idleMainLooper();
            assertEquals(next, Utils.curYTVideo.mediaId);
            // The next list puts what has played last.
            assertTrue(until(() -> Utils.nextYTVideo != null && !Utils.detailList.isEmpty() && !ids(Utils.detailList).equals(related), 15000));
            List<String> second = ids(Utils.detailList);
            assertEquals("hL7kP2vQx9A", second.get(second.size() - 1));

            // Autoplay switched off under the player: the end of the video plays nothing more.
            RecyclerView detail = main.rvDetail;
            Switch autoplay = row(detail, 0).itemView.findViewById(R.id.autoplay);
            autoplay.setChecked(false);
            assertFalse(Utils.sharedPref.getBoolean(main.getString(R.string.key_autoplay), true));
            main.playerUtility.onCompletion(main.player);
            ShadowLooper.idleMainLooper();
            assertEquals(next, Utils.curYTVideo.mediaId);
        }
    }
}
