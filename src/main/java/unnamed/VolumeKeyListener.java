/*
 * Forwards volume key presses from a dialog to the main activity. Key codes 24 and 25 (volume up
 * and down) are left unhandled while the YouTube fragment is playing. Otherwise their down events
 * (action 0) go to the activity's onKeyDown and other actions are consumed; every other key is
 * left unhandled.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import frontier.sonostube.Activity.MainActivity;

public final class VolumeKeyListener implements DialogInterface.OnKeyListener {
    public final ActivityHolder holder;

    public VolumeKeyListener(ActivityHolder owner) {
        this.holder = owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        ActivityHolder activityHolder = this.holder;
        MainActivity activity = activityHolder.activity;
        if (i == 24 || i == 25) {
            YoutubeFragment youtubeFragment = activity.youtubeFragment;
            if (youtubeFragment != null && youtubeFragment.isPlaying()) {
                return false;
            }
            if (keyEvent.getAction() == 0) {
                return activity.onKeyDown(i, keyEvent);
            }
            return true;
        }
        return false;
    }
}
