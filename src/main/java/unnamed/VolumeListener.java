/*
 * Connects load and volume events to the main activity's volume controls. Load start, finish and
 * failure each post a VolumeUiTask with its own code to the UI thread, and load start also
 * re-enables the activity's controls. A user volume change sends the new level on a background
 * thread, updates the volume button icon, and restarts the volume panel timer.
 */
package unnamed;

import android.widget.ImageView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public final class VolumeListener implements LoadListener, VolumeChangeListener {
    public final MainActivity activity;

    public VolumeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // unnamed.LoadListener
    public final void onLoadStart() {
        VolumeUiTask task = new VolumeUiTask(this, (byte) 2);
        MainActivity activity = this.activity;
        activity.runOnUiThread(task);
        // This call runs on the calling thread right after the task is queued, not inside the
        // queued task.
        activity.setControlsEnabled(true);
    }

    @Override // unnamed.LoadListener
    public final void onLoadFinish() {
        VolumeUiTask task = new VolumeUiTask(this, (byte) 1);
        this.activity.runOnUiThread(task);
    }

    @Override // unnamed.VolumeChangeListener
    public final void onVolumeChanged(float progress, boolean fromUser) {
        // Changes not made by the user are ignored completely, including the timer restart.
        if (fromUser) {
            String room = AppState.currentRoom;
            MainActivity activity = this.activity;
            // With no current room or an empty room list, nothing is sent and the icon stays, but
            // the timer still restarts.
            if (room != null && !AppState.rooms.isEmpty()) {
                // The float is truncated, e.g. 21.9 becomes 21 and gets the low icon.
                int volume = (int) progress;
                new Thread(new SetVolumeTask(volume, (byte) 0)).start();
                Boolean muted = (Boolean) AppState.muteStates.get(AppState.currentRoom);
                // Pick the icon that matches the mute state and volume level.
                if (muted != null && muted) {
                    activity.volumeButton.setImageResource(R.mipmap.volume_mute);
                } else if (volume == 0) {
                    activity.volumeButton.setImageResource(R.mipmap.volume_no);
                } else if (volume < 22) {
                    activity.volumeButton.setImageResource(R.mipmap.volume_low);
                } else {
                    ImageView view = activity.volumeButton;
                    if (volume < 52) {
                        view.setImageResource(R.mipmap.volume_medium);
                    } else {
                        view.setImageResource(R.mipmap.volume_high);
                    }
                }
            }
            activity.volumePanelTimer.restart();
        }
    }

    @Override // unnamed.LoadListener
    public final void onLoadFailed() {
        VolumeUiTask task = new VolumeUiTask(this, (byte) 0);
        this.activity.runOnUiThread(task);
    }
}
