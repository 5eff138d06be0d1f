/*
 * Serves as one seek bar listener in three roles, chosen by kind. Kind 0 drives a bass slider and
 * kind 1 a treble slider on an EqualizerFragment; any other value drives the playback position bar
 * of a VideoPlaybackController. For the sliders, each user move stores the newest level in the
 * fragment's pending slot and queues a TaskRunnable2 of kind 14 or 15 on the fragment's executor,
 * which sends that level to the speaker. For the position bar, onStartTrackingTouch runs first: it
 * resets the controller's lastChapterIndex sentinel and records wasPlaying, and onProgressChanged
 * and onStopTrackingTouch then read both.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

// Seek bar listener for the bass and treble sliders and the playback position bar
public final class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
    public final byte kind;
    /**
     * Holds an EqualizerFragment for kinds 0 and 1 and a VideoPlaybackController otherwise; each
     * callback casts it to match its kind.
     */
    public final Object owner;
    /**
     * Despite its declared type, this is the value label TextView for the sliders and the
     * MainActivity for the position bar.
     */
    public final KeyEvent.Callback onSeekPreview;

    public SeekBarHandler(Object obj, KeyEvent.Callback obj2, byte b) {
        this.kind = b;
        this.owner = obj;
        this.onSeekPreview = obj2;
    }

    private final void onBassTrackingStarted(SeekBar seekBar) {}

    private final void onBassTrackingStopped(SeekBar seekBar) {}

    private final void onTrebleTrackingStarted(SeekBar seekBar) {}

    private final void onTrebleTrackingStopped(SeekBar seekBar) {}

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (this.kind) {
            case 0:
                // Only user moves are sent; progress set from code is ignored. Progress is shifted
                // down by 10, so progress 0 becomes level -10 and 15 becomes 5. Rapid moves just
                // overwrite the pending level, and a queued task that finds the slot already
                // emptied sends nothing.
                if (z) {
                    ((EqualizerFragment) this.owner).bassJob.set(i - 10);
                    Executor executor = EqualizerFragment.executor;
                    TextView textView = (TextView) this.onSeekPreview;
                    executor.execute(new TaskRunnable2(this, textView, (byte) 14));
                }
                return;
            case 1:
                // Same as the bass branch, but for the treble slot and task kind 14's twin, kind
                // 15.
                if (z) {
                    ((EqualizerFragment) this.owner).trebleJob.set(i - 10);
                    Executor executor2 = EqualizerFragment.executor;
                    TextView textView2 = (TextView) this.onSeekPreview;
                    executor2.execute(new TaskRunnable2(this, textView2, (byte) 15));
                }
                return;
            default:
                int i4;
                VideoPlaybackController videoPlaybackController = (VideoPlaybackController) this.owner;
                ChapterController chapters = videoPlaybackController.chapters;
                MainActivity mainActivity = videoPlaybackController.activity;
                if (z) {
                    MainActivity mainActivity2 = (MainActivity) this.onSeekPreview;
                    long duration = mainActivity.lastSeekPosition;
                    long j;
                    // Progress spans 0..10000 of the stored length, and a zero length pins the
                    // position at 0; for example, progress 2500 with a length of 200000 gives
                    // 50000.
                    if (duration == 0) {
                        j = 0;
                    } else {
                        j = (int) ((((double) i) / 10000.0d) * ((double) duration));
                    }
                    mainActivity2.playbackPosition = j;
                    videoPlaybackController.timeText.setText(AppGlobals.formatDuration(mainActivity2.playbackPosition, false));
                    chapters.updateChapterText(videoPlaybackController.chapterText, mainActivity2.playbackPosition);
                    // Chapter crossings are only tracked when there are at least two chapters.
                    if ((chapters.hasChapters() ? chapters.chapterList : Collections.emptyList()).size() >= 2) {
                        i4 = -1;
                        long duration2 = mainActivity.playbackPosition;
                        List emptyList = Collections.emptyList();
                        if (chapters.hasChapters()) {
                            emptyList = chapters.chapterList;
                        }
                        if (emptyList != null) {
                            // The loop stops at the first chapter that starts after the position,
                            // so i4 ends as the index of the chapter before it, or stays -1 if
                            // even the first chapter starts later.
                            for (int i2 = 0; i2 < emptyList.size() && ((AdCuePoint) emptyList.get(i2)).startTime <= duration2; i2++) {
                                i4 = i2;
                            }
                        }
                        int i3 = videoPlaybackController.lastChapterIndex;
                        // Integer.MIN_VALUE is the sentinel set at touch start, so the first
                        // update of a drag never gives haptic feedback; later updates give it only
                        // when the chapter index changes.
                        if (!(i3 == Integer.MIN_VALUE || i4 == i3)) {
                            seekBar.performHapticFeedback(4);
                        }
                        videoPlaybackController.lastChapterIndex = i4;
                    }
                    videoPlaybackController.refreshProgress();
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            default:
                VideoPlaybackController videoPlaybackController = (VideoPlaybackController) this.owner;
                // Resetting the sentinel here makes the first progress update of this drag record
                // a chapter index without haptic feedback.
                videoPlaybackController.lastChapterIndex = Integer.MIN_VALUE;
                boolean y = videoPlaybackController.isPlaying();
                // Saved here and read on release, where it decides between reloading the stream
                // and resuming playback.
                videoPlaybackController.wasPlaying = y;
                videoPlaybackController.updateControls(true, null, !y);
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.onSeekPreview;
                VideoPlaybackController videoPlaybackController = (VideoPlaybackController) this.owner;
                boolean isEnded = VideoPlayer.isEnded();
                // On restart, the position and the bar go back to 0, userSeeking is set, and no
                // seek is committed.
                if (videoPlaybackController.shouldRestart(isEnded)) {
                    mainActivity.playbackPosition = 0;
                    videoPlaybackController.timeText.setText(AppGlobals.formatDuration(0, false));
                    videoPlaybackController.seekBar.setProgress(videoPlaybackController.toProgress(mainActivity.playbackPosition));
                    mainActivity.userSeeking = true;
                    return;
                }
                // The position is clamped by clampToEnd before the chapter controller commits it.
                videoPlaybackController.chapters.commitSeek(videoPlaybackController.clampToEnd(mainActivity.playbackPosition));
                if (videoPlaybackController.wasPlaying) {
                    videoPlaybackController.reloadStream();
                } else {
                    videoPlaybackController.resumePlayback();
                }
        }
    }
}
