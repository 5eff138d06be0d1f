/*
 * Handles the audio/video sync buttons by mode. Modes 0 and 1 reset gestures, show a delay icon on
 * the controller's thumb view and briefly change the playback rate. They then record a ∓200 ms
 * correction on the activity's DriftAligner and post a follow-up PlayerActionTask2 one second
 * later. Any other mode hands a TaskRunnable2 to the activity's playback notifier.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.concurrent.ConcurrentHashMap;

public final class SyncDelayClickListener implements View.OnClickListener {
    public final byte mode;
    public final VideoPlaybackController syncController;
    public final MainActivity activity;

    public SyncDelayClickListener(
            VideoPlaybackController syncController,
            MainActivity activity,
            byte action) {
				mode = action;
				this.syncController = syncController;
				this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        byte mode = this.mode;

        MainActivity activity = this.activity;
        VideoPlaybackController syncController = this.syncController;

        switch (mode) {
            case 0: {
                ConcurrentHashMap cache = AppRegistry.cache;
                Logger3.debug("Sync_delay video 200 ms");
                
                activity.gestureController.reset();

                ImageView thumbView = syncController.thumbView;
                thumbView.setImageResource(R.mipmap.delay_video);
                thumbView.setVisibility(View.VISIBLE);

                // At half speed for 400 ms the media advances only 200 ms, leaving playback 200 ms
                // behind where it would be; this matches the -200 recorded below.
                syncController.player.setTemporaryRate(0.5F, 400L);
                
                DriftAligner aligner = activity.statusUpdater;
                Long pendingOffset = aligner.pendingOffset;
                
                // A pending offset that has not yet been applied absorbs the change; without one,
                // the adjustment accumulates into lastValue.
                if (pendingOffset != null) {
                    aligner.pendingOffset = pendingOffset + -200L;
                } else {
				    aligner.lastValue += -200L;
				}
				
                Handler mainHandler = new Handler(Looper.getMainLooper());
                PlayerActionTask2 task = new PlayerActionTask2(syncController, (byte) 8);
                // Task mode 8 runs one second later on the main thread, after the 400 ms rate
                // change has ended.
                mainHandler.postDelayed(task, 1000L);
                
                break;
            }
            case 1: {
                ConcurrentHashMap cache = AppRegistry.cache;
                Logger3.debug("Sync_advance video 200 ms");
                
                activity.gestureController.reset();

                ImageView thumbView = syncController.thumbView;
                thumbView.setImageResource(R.mipmap.delay_audio);
                thumbView.setVisibility(View.VISIBLE);

                // At 1.5x for 400 ms the media advances 600 ms, putting playback 200 ms ahead;
                // this matches the +200 below.
                syncController.player.setTemporaryRate(1.5F, 400L);
                
                DriftAligner aligner = activity.statusUpdater;
                Long pendingOffset = aligner.pendingOffset;
                
                // The same rule as the delay case applies: a pending offset takes the +200 if
                // present, otherwise lastValue does.
                if (pendingOffset != null) {
                    aligner.pendingOffset = pendingOffset + 200L;
                } else {
				    aligner.lastValue += 200L;
				}
				
                Handler mainHandler = new Handler(Looper.getMainLooper());
                PlayerActionTask2 task = new PlayerActionTask2(syncController, (byte) 9);
                mainHandler.postDelayed(task, 1000L);
                
                break;
            }
            default: {
                // Any mode other than 0 or 1 defers to a TaskRunnable2 with mode 28 through the
                // activity's playback notifier.
                activity.playbackNotifier.dispatch(new TaskRunnable2(syncController, activity, (byte) 28));
            }
        }
    }
}
