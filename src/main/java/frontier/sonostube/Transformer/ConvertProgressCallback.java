/*
 * Reports conversion progress to the UI. It acts only when a job is active, stats are on and the
 * job's controller has errorShown set; it then posts a ProgressUpdate on the job activity's UI
 * thread, as a percentage of the primary player's duration.
 */
package frontier.sonostube.Transformer;

import frontier.sonostube.Activity.MainActivity;

import unnamed.AppGlobals;
import unnamed.CodecInitTask;
import unnamed.MediaItem2;
import unnamed.ProgressUpdate;
import unnamed.VideoPlaybackController;

public final class ConvertProgressCallback implements FFmpeg.ProgressCallback {
    @Override public void onProgress(long p, long t) {

        CodecInitTask job = FFmpeg.activeJob;

        if (job == null || !FFmpeg.statsEnabled) return;

        VideoPlaybackController codecInitTask = (VideoPlaybackController) job.loader;
        MainActivity a = (MainActivity) job.activity;

        if (codecInitTask.errorShown) {

            MediaItem2 primary = AppGlobals.primaryPlayer;

            if (primary != null) {
                long duration = primary.duration;
                if (duration > 0) {
                    // Float math keeps fractions: p = 30000 with duration = 120000 gives 25.0.
                    a.runOnUiThread(new ProgressUpdate(codecInitTask, p * 100f / duration, (byte) 0));
                }
            }

        }

    }
}
