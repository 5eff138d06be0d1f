/*
 * Runs one of three steps of starting playback on a zone, chosen by kind, and chains them through
 * the UI thread. Kind 0 seeks the zone to the activity's resume position, retrying on failure. If
 * the start is no longer wanted, it stops or pauses the zone and returns. Otherwise it posts kind
 * 1 when every seek failed, and then posts kind 2. Kind 1 saves a flag and may show an error
 * dialog; kind 2 restarts drift alignment. Each step rechecks the condition before acting.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.SystemClock;

import frontier.sonostube.R;

import java.util.concurrent.ConcurrentHashMap;

public final class PlayerCallback implements Runnable {
    public final VideoPlaybackController player;
    public final CancelCheck condition;
    /**
     * Selects the branch of run: 0, 1, or any other value for the default.
     */
    public final byte kind;

    public PlayerCallback(VideoPlaybackController player, CancelCheck condition, byte kind) {
        this.kind = kind;
        this.player = player;
        this.condition = condition;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                VideoPlaybackController player = this.player;
                CancelCheck condition = this.condition;
                player.getClass();
                // The zone is looked up by the id in AppGlobals.lastError; with no id or no entry,
                // the seek is skipped and only kind 2 is posted.
                SonosZone zone = AppGlobals.lastError == null ? null : (SonosZone)AppGlobals.itemsById.get(AppGlobals.lastError);
                if (zone != null && condition.getAsBoolean()) {
                    // A null result counts as a failed seek. Example: if every attempt returns
                    // null while the condition stays true, seek runs four times in all and kind 1
                    // is posted.
                    String result = zone.seek(AppGlobals.formatDuration(player.activity.resumePosition, true), condition);
                    int count = 0;
                    // Retry the seek up to three more times while this start is still wanted.
                    while (result == null && count < 3 && condition.getAsBoolean()) {
                        result = zone.seek(AppGlobals.formatDuration(player.activity.resumePosition, true), condition);
                        count++;
                    }
                    // When the condition turns false, stopIfOwnContent is called if the player is
                    // finishing or neither global player exists. Otherwise the zone is paused, but
                    // only when the pending stream is still the last one and the local player is
                    // not playing.
                    if (!condition.getAsBoolean()) {
                        if (player.finishing || (AppGlobals.secondaryPlayer == null && AppGlobals.primaryPlayer == null)) {
                            zone.stopIfOwnContent();
                        } else if (player.pendingStreamId == player.lastStreamId && !player.player.isPlaying()) {
                            zone.pause();
                        }

                        ConcurrentHashMap handlers = AppRegistry.handlers;
                        Logger3.d("Player_onPlaybackReady: this start is no longer the one wanted, left");
                        return;
                    } else if (result == null) {
                        // Reached only when every seek attempt failed while the start was still
                        // wanted.
                        player.activity.runOnUiThread(new PlayerCallback(player, condition, (byte)1));
                    }
                }

                player.activity.runOnUiThread(new PlayerCallback(player, condition, (byte)2));
                break;
            case 1:
                player = this.player;
                condition = this.condition;
                player.getClass();
                if (condition.getAsBoolean()) {
                    // The loading flag is set globally and also saved under the key_review string
                    // plus AppGlobals.label; SharedPreferences.apply writes it asynchronously.
                    AppGlobals.loading = true;
                    SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                    String loading = player.activity.getString(R.string.key_review);
                    editor.putBoolean(loading + AppGlobals.label, AppGlobals.loading);
                    editor.apply();
                    // The dialog needs window focus and a secondary player. Any exception while
                    // building or showing it is swallowed, and promptReview still runs afterwards.
                    if (player.activity.hasWindowFocus()) {
                        if (AppGlobals.secondaryPlayer != null) {
                            try {
                                MaterialDialogBuilder builder = new MaterialDialogBuilder(player.activity);
                                builder.prepare();
                                builder.content = player.activity.getString(R.string.sonostube_error_audio) + " [Error Code 9]";
                                builder.setPositiveText(R.string.sonostube_send_us);
                                builder.setNegativeText(R.string.sonostube_close);
                                builder.cancelable = false;
                                builder.canceledOnTouchOutside = false;
                                builder.autoDismiss = false;
                                builder.positiveCallback = new DialogButtonAction(player, (byte)3);
                                builder.negativeCallback = new DialogButtonAction(player, (byte)4);
                                builder.show();
                            } catch (Exception ignored) {
                            }

                            QueueUtil.promptReview(player.activity);
                        }
                    }
                }
                break;
            default:
                player = this.player;
                condition = this.condition;
                player.getClass();
                if (condition.getAsBoolean()) {
                    // resyncPending and suspended are static, so clearing them affects every
                    // DriftAligner. The anchor is set before the drift task is posted, so the task
                    // sees the new anchor.
                    DriftAligner driftAligner = player.activity.driftAligner;
                    driftAligner.cancelCount = driftAligner.cancelCount + 1;
                    DriftAligner.resyncPending = false;
                    driftAligner.anchorTime = SystemClock.elapsedRealtime();
                    driftAligner.flagged = false;
                    DriftAligner.suspended = false;
                    driftAligner.syncHandler.post(driftAligner.driftTask);
                }
        }

    }
}
