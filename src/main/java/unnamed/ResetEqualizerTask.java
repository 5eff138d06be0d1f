/*
 * Runnable that resets a Sonos zone's equaliser. It sends a RenderingControl ResetBasicEQ action
 * with bass 0, treble 0 and loudness true. If a response comes back, it posts an EqualizerUiReset
 * to the activity's UI thread and records the reset values in three AppGlobals caches under the
 * owner's presetName.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

public final class ResetEqualizerTask implements Runnable {

    public final EqualizerFragment owner;
    public final SeekBar         bassSeekBar;
    public final SeekBar         trebleSeekBar;
    public final Switch          loudnessSwitch;
    public final TextView        bassLabel;
    public final TextView        trebleLabel;

    public ResetEqualizerTask(EqualizerFragment owner, SeekBar bassSeekBar, SeekBar trebleSeekBar,
                              Switch loudnessSwitch, TextView bassLabel, TextView trebleLabel) {
        this.owner          = owner;
        this.bassSeekBar    = bassSeekBar;
        this.trebleSeekBar  = trebleSeekBar;
        this.loudnessSwitch = loudnessSwitch;
        this.bassLabel      = bassLabel;
        this.trebleLabel    = trebleLabel;
    }

    @Override
    public final void run() {
        ExecutorService unused = EqualizerFragment.backgroundExecutor;
        Integer num = 0;

        LinkedHashMap linkedHashMap = AppGlobals.itemsById;
        String str = this.owner.presetName;
        // The zone is found by owner.presetName; an unknown name makes the task do nothing.
        SonosZone sonosZone = (SonosZone) linkedHashMap.get(str);

        if (sonosZone != null) {
            String resultString = null;
            // Exceptions from sendAction are dropped and leave resultString null, so the UI and
            // caches stay as they were.
            try {
                resultString = sonosZone.sendAction(
                    "/MediaRenderer/RenderingControl/Control",
                    "urn:schemas-upnp-org:service:RenderingControl:1",
                    "ResetBasicEQ",
                    "<InstanceID>0</InstanceID><Bass>0</Bass><Treble>0</Treble><Loudness>true</Loudness>",
                    false);
            } catch (Exception e) {
            }

            if (resultString != null) {
                // View updates go through runOnUiThread because Android views must be changed on
                // the main thread.
                this.owner.activity.runOnUiThread(
                    new EqualizerUiReset(this.bassSeekBar,
                        this.trebleSeekBar,
                        this.loudnessSwitch,
                        this.bassLabel,
                        this.trebleLabel,
                        (byte) 0));

                // The values written, 0, 0 and true, match those sent in the action.
                AppGlobals.searchCache.put(str, num);
                AppGlobals.videoCache.put(str, num);
                AppGlobals.playlistCache.put(str, Boolean.TRUE);
            }
        }
    }
}
