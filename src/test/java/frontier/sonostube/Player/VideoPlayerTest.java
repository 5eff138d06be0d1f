/*
 * Plays a real clip and a junk file through VideoPlayer and records each callback in Page.events
 * as an ordered list, so every test can compare the exact sequence of events. Page answers the
 * callbacks as the player page does: on prepare it mutes, notes the duration and turns on buffer
 * checks. Once the buffer reaches the last second, it turns the checks off and starts the player.
 * runUntil advances the paused Robolectric main looper and sleeps briefly, so posted callbacks and
 * the player's own threads both make progress. The tests cover a full playback, an expired trial
 * and a file that cannot be played.
 */
package frontier.sonostube.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import frontier.sonostube.Media.StorageMedia;
import frontier.sonostube.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stored clip plays through VideoPlayer's callbacks as the player page drives them. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers the callbacks the way the player page does, with no speaker to wait for. */
    static final class Page implements VideoCallback {
        /**
         * Holds names only for the callbacks that matter here, in arrival order; an error carries
         * its message after "error ".
         */
        final List<String> events = new ArrayList<>();
        /**
         * Written in onPrepared and read by each onLoading, so onPrepared must come first.
         */
        long duration;

        @Override public void onPrepared(VideoPlayer player) {
            events.add("prepared");
            player.mute();
            duration = player.getDuration();
            // Turned off again in onLoading once the clip counts as loaded.
            player.checkBufferStatus(true);
        }

        @Override public void onLoading(VideoPlayer player, long bufferPosition) {
            // With a 2000 ms clip the threshold is 1000 ms. The contains guard keeps "loaded" and
            // the start to one occurrence, however many onLoading calls follow.
            if (!events.contains("loaded") && bufferPosition >= duration - 1000) {
                events.add("loaded");
                player.checkBufferStatus(false);
                player.start(true);
            }
        }

        /**
         * The callbacks left empty add nothing to events, so they cannot disturb the sequence
         * assertions.
         */
        @Override public void onImmediatePlay(VideoPlayer player) { }
        @Override public void onPlaybackReady() { events.add("ready"); }
        @Override public void onStarted() { events.add("started"); }
        @Override public void onPaused() { }
        @Override public void onCompletion(VideoPlayer player) { events.add("completed"); }
        @Override public void onError(String msg) { events.add("error " + msg); }
        @Override public void onStorageMediaConvert(StorageMedia value) { events.add("convert"); }
        @Override public void onMediaFormatChange(boolean isAudio) { }
        @Override public void onVideoProgressUpdate(long position) { }
        @Override public void onBuffering(VideoPlayer player) { }
    }

    /**
     * Stops at the latest after 3000 rounds, which is 60 s of looper time and at least 15 s of
     * real sleep. It returns quietly on a timeout, so the assertion that follows is what fails.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            // idleFor moves the main looper's clock forward and runs delayed posts, while the real
            // sleep leaves time to threads outside the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private static void runUntil(Page page, String event) throws InterruptedException {
        // Matches on the prefix, so "error" finds "error <message>".
        runUntil(() -> page.events.stream().anyMatch(e -> e.startsWith(event)));
    }

    /** Plays a two-second clip made with ffmpeg until the player reaches its end. */
    private Page playClip() throws Exception {
        File clip = folder.newFile("clip.mp4");
        // Makes a 2-second, 10 fps, 160x90 test pattern, which is 20 frames. -y overwrites the
        // empty file newFile created, and inheritIO sends ffmpeg's errors to the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=160x90:rate=10:duration=2", "-c:v", "mpeg4", clip.getPath())
                .inheritIO().start();
        // ffmpeg must be on the PATH and exit with 0, or the test stops here.
        assertEquals(0, ffmpeg.waitFor());

        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication(), null);
        Page page = new Page();
        player.setCallback(page);
        player.setSource(Uri.fromFile(clip), true, true);
        // Here the surface follows the source; the junk-file test gives them in the other order.
        player.onSurfaceTextureAvailable(null, 320, 180);
        runUntil(page, "ready");
        assertEquals(List.of("prepared", "loaded", "ready"), page.events);
        // Allows 100 ms either side of the 2000 ms the clip was made with.
        assertTrue(page.duration >= 1900 && page.duration <= 2100);

        // "started" is expected only after this call, not after the start(true) made in onLoading.
        player.start(false);
        assertTrue(player.isPlaying());
        // isEnded is used as a static method, as the BooleanSupplier form requires.
        runUntil(VideoPlayer::isEnded);
        // Drains whatever is still queued on the main looper, so a pending onCompletion is
        // recorded before release.
        shadowOf(Looper.getMainLooper()).idle();
        player.release();
        return page;
    }

    @Test
    public void storedClipPlaysToItsEnd() throws Exception {
        assertEquals(List.of("prepared", "loaded", "ready", "started", "completed"), playClip().events);
    }

    @Test
    public void expiredTrialPlaysNoNextItem() throws Exception {
        // Sets the limit date three days back, at 86400000 ms per day; the expected list then ends
        // at "started", with no "completed".
        Utils.activated = false;
        Utils.limitDate = new Date(System.currentTimeMillis() - 3 * 86400000L);
        try {
            assertEquals(List.of("prepared", "loaded", "ready", "started"), playClip().events);
        } finally {
            // Restored in finally, so a failing assertion still leaves no limit date for later
            // tests.
            Utils.limitDate = null;
        }
    }

    @Test
    public void unplayableStoredFileIsConvertedAndAFailedStreamReported() throws Exception {
        File junk = folder.newFile("junk.mp4");
        // 4096 zero bytes give the player no readable container.
        Files.write(junk.toPath(), new byte[4096]);
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication(), null);
        Page page = new Page();
        player.setCallback(page);
        player.onSurfaceTextureAvailable(null, 320, 180);
        // With the second argument true the bad file leads to onStorageMediaConvert and nothing
        // else.
        player.setSource(Uri.fromFile(junk), true, true);
        runUntil(page, "convert");
        assertEquals(List.of("convert"), page.events);

        // Cleared so the second phase is checked against its own events only.
        page.events.clear();
        // The same file with the second argument false is expected to end in exactly one error and
        // no convert.
        player.setSource(Uri.fromFile(junk), false, true);
        runUntil(page, "error");
        assertEquals(1, page.events.size());
        assertTrue(page.events.get(0).startsWith("error "));
        player.release();
    }
}
