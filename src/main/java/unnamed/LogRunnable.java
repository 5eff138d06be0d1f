/*
 * Dispatches on kind to one of four jobs, each using the timestamp and a payload whose type
 * depends on the kind. Kind 0 runs a LoggerTask, kind 1 seeks the player and updates the position
 * text and seek bar, kind 2 posts a kind-1 job to the UI thread, and any other kind seeks the
 * player view. So kind 2 leads to kind 1 running on the UI thread.
 */
package unnamed;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;

public final class LogRunnable implements Runnable {
    public final byte kind;
    public final Object payload;
    public final long timestamp;

    public LogRunnable(byte kind, long timestamp, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        long ts = this.timestamp;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                new LoggerTask(kind, ts, payload).run();
                return;
            case 1: {
                VideoPlaybackController controller = (VideoPlaybackController) payload;
                MainActivity activity = controller.activity;
                VideoPlayer player = controller.player;
                // Seeks only while playback is inactive and ts is non-negative, and skips the seek
                // when a positive lastSeekPosition exists that ts doesn't undercut; e.g. lastSeek
                // 5000 allows ts 4000 but not 6000.
                if (!player.isPlaybackActive() && ts >= 0L) {
                    long lastSeek = activity.lastSeekPosition;
                    if (lastSeek <= 0L || ts < lastSeek) {
                        activity.playbackPosition = ts;
                        player.seekTo(ts);
                        controller.timeText.setText(AppGlobals.formatDuration(activity.playbackPosition, false));
                        controller.seekBar.setProgress(controller.progressFor(activity.playbackPosition));
                    }
                }
                return;
            }
            case 2: {
                DriftAligner aligner = ((AlignTask) payload).aligner;
                // Besides a non-negative time and inactive playback, this case also needs
                // AppGlobals.lastError to be set.
                if (ts >= 0L && !aligner.player.isPlaybackActive() && AppGlobals.lastError != null) {
                    VideoPlaybackController controller = aligner.activity.playerController;
                    // Posted with runOnUiThread because the kind-1 job changes views.
                    controller.activity.runOnUiThread(new LogRunnable((byte) 1, ts, controller));
                }
                return;
            }
            // Any kind above 2 treats the payload as a SeekRequest and seeks its owner's player
            // view directly.
            default:
                ((SeekRequest) payload).owner.activity.playerView.seekTo(ts);
                return;
        }
    }
}
