/*
 * The `kind` byte chooses the job. Kind 0 reads the current zone's transport state off the UI
 * thread and posts the result to the activity, or posts a no-speaker task when `unifiedId` maps to
 * no zone. Any other kind deactivates the player only while `taskId` still equals the aligner's
 * `cancelCount`, so a task created before a later cancel does nothing.
 */
package unnamed;

import android.app.Activity;

/**
 * Reports the current zone's transport state to the UI thread, or clears the
 * player's active state when this task is still the current one.
 */
public final class SpeakerPlayTask implements Runnable {
    
    public final AlignTask owner;
    public final int taskId;
    
    public final byte kind;
    
    public SpeakerPlayTask(final AlignTask owner, final int taskId, final byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.taskId = taskId;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Activity a0 = owner.aligner.activity;
                SonosZone sp = (SonosZone) AppGlobals.itemsById.get(AppGlobals.unifiedId);
                if (sp != null) {
                    String play = sp.getTransportState();
                    Logger3.debug("Runnable_Catching Sonos Play: ".concat(play));
                    a0.runOnUiThread(new UiActionTask(owner, taskId, play, (byte) 6));
                    return;
                }
                a0.runOnUiThread(new NoSpeakerTask(owner, (byte) 1));
                break;
            default:
                DriftAligner a1 = owner.aligner;
                if (taskId == a1.cancelCount) a1.player.setActive(false);
                break;
        }
    }
}
