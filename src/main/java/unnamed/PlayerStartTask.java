/*
 * One Runnable type for several playback-start steps of a VideoPlaybackController, with taskId
 * choosing the branch. Ids 0 to 4 show the loading state, retry a start that stalled, refresh the
 * playback notifier, report an init failure, or start the stream; any other id re-enables the seek
 * bar. Branches read and write static AppGlobals state and fields of the owner and its
 * MainActivity. Several of them touch views, so they must run on the main thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import at.grabner.circleprogress.CircleProgressView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;

import java.util.concurrent.ConcurrentHashMap;

public final class PlayerStartTask implements Runnable {
    public final VideoPlaybackController owner;
    /**
     * Picks the branch run takes; it is fixed at construction.
     */
    public final byte taskId;

    public PlayerStartTask(final VideoPlaybackController owner, final byte taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final byte taskId = this.taskId;
        switch (taskId) {
            case 0:
                final VideoPlaybackController owner = this.owner;
                final CircleProgressView circleProgress = owner.circleProgress;
                // Hides the circular progress and resets it to 0 before the linear loading bar is
                // shown.
                circleProgress.setVisibility(4);
                circleProgress.l();
                circleProgress.setValue(0.0f);
                owner.loadingBar.setVisibility(0);
                final MainActivity activity = owner.activity;
                // Picture-in-picture actions are refreshed only when the activity supports them.
                if (activity.pipSupported) {
                    activity.updatePipActions(true, false);
                    break;
                }
                break;
            case 1:
                final VideoPlaybackController owner2 = this.owner;
                final Handler handler = owner2.handler;
                // Rounds the activity's position down to a whole second and clamps it at 0.
                // Example: 12345 ms gives 12000, and -1500 gives 0.
                final long lastPosition = Math.max(0L, owner2.activity.playbackPosition / 1000L * 1000L);
                // Looks the zone up by the lastError key; it is null when no key is set.
                final SonosZone zone = AppGlobals.lastError != null ? (SonosZone) AppGlobals.sonosZones.get(AppGlobals.lastError) : null;
                PanelInfo bottomPanel;
                String value;
                if (AppGlobals.minItems == 1 && (bottomPanel = AppGlobals.bottomPanel) != null) {
                    value = (String) bottomPanel.value;
                } else {
                    value = null;
                }
                // The probe runs on a new thread, independent of the retry decision below.
                new Thread(new SonosProbeTask(zone, value)).start();
                final int retryCount = owner2.retryCount;
                final long[] seekSteps = VideoPlaybackController.seekSteps;
                // Allows at most three retries, and only while lastError is set. retryCount
                // indexes seekSteps before it is incremented, so seekSteps needs at least three
                // entries.
                if (retryCount < 3 && AppGlobals.lastError != null) {
                    final long delay = seekSteps[retryCount];
                    final int attempt = retryCount + 1;
                    owner2.retryCount = attempt;
                    VideoInfo currentVideo;
                    String streamId;
                    if (AppGlobals.minItems == 1 && (currentVideo = AppGlobals.currentVideo) != null) {
                        streamId = currentVideo.streamId;
                    } else {
                        streamId = null;
                    }
                    // The primary player is passed only when no stream id was found.
                    final StreamSource source = streamId == null ? AppGlobals.primaryPlayer : null;
                    final StringBuilder sb = new StringBuilder("Player_Sonos didn't start, try ");
                    sb.append(attempt);
                    sb.append(" of 3: reloading at ");
                    sb.append(lastPosition);
                    String s3;
                    if (delay > 0L) {
                        // Example: a delay of 2000 appends " in 2 s", so the first retry logs
                        // "reloading at 12000 in 2 s" after its try counter.
                        s3 = StringFormat2.appendAndBuild(new StringBuilder(" in "), delay / 1000L, " s");
                    } else {
                        s3 = "";
                    }
                    sb.append(s3);
                    final ConcurrentHashMap registry = AppRegistry.registry;
                    Logger3.d(sb.toString());
                    // Every pending callback on the handler is cleared first, so only this retry
                    // stays scheduled.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new OrderedRunnable(owner2, attempt, streamId, lastPosition, source, (byte) 1), delay);
                    break;
                } else {
                    // Reached once three retries are used or when lastError is null: logs the
                    // count and hands off to onAudioError.
                    final String message = TextBuilders.appendAndBuild(new StringBuilder("Player_Sonos didn't start, giving up after "), owner2.retryCount, " more tries");
                    final ConcurrentHashMap registry = AppRegistry.registry;
                    Logger3.d(message);
                    owner2.onAudioError();
                    break;
                }
            case 2:
                final MainActivity activity2 = this.owner.activity;
                if (activity2.isPlayerFullSize()) {
                    // The notifier is updated only when the player is at full size.
                    activity2.playbackNotifier.update(true);
                    break;
                }
                break;
            case 3:
                final VideoPlaybackController owner3 = this.owner;
                // Sets the flag in memory and persists it under the review key suffixed with
                // AppGlobals.label. apply writes to disk asynchronously.
                AppGlobals.loading = true;
                final SharedPreferences.Editor edit = AppGlobals.sharedPrefs.edit();
                edit.putBoolean(owner3.activity.getString(R.string.key_review) + AppGlobals.label, AppGlobals.loading);
                edit.apply();
                // The error dialog is built only while a current video exists.
                if (AppGlobals.currentVideo != null) {
                    try {
                        final MaterialDialogBuilder material = new MaterialDialogBuilder(owner3.activity);
                        material.setTitleFromAppName();
                        final StringBuilder sb3 = new StringBuilder();
                        sb3.append(owner3.activity.getString(R.string.sonostube_error_init));
                        sb3.append(" [Error Code 26]");
                        material.content = sb3.toString();
                        material.setNegativeText(R.string.sonostube_send_us);
                        material.setPositiveText(R.string.sonostube_close);
                        // Positive and negative buttons share the DialogButtonAction type and are
                        // told apart by ids 0 and 1.
                        material.cancelable = false;
                        material.canceledOnTouchOutside = false;
                        material.autoDismiss = false;
                        material.positiveListener = new DialogButtonAction(owner3, (byte) 0);
                        material.negativeListener = new DialogButtonAction(owner3, (byte) 1);
                        material.showDialog();
                    } catch (Exception ex) {
                    }
                    // Runs whether or not the dialog could be shown, because the catch above
                    // discards any exception.
                    QueueUtil.afterInitCheck(owner3.activity);
                    break;
                }
                break;
            case 4:
                final VideoPlaybackController owner4 = this.owner;
                // Does nothing at all once the owner is stopped.
                if (!owner4.stopped) {
                    owner4.activity.userSeeking = true;
                    final StreamSource primaryPlayer = AppGlobals.primaryPlayer;
                    if (primaryPlayer != null) {
                        final VideoPlayer player = owner4.player;
                        // The primary player takes priority: it becomes the download target, with
                        // downloadStarted cleared, before its uri is set.
                        player.downloadTarget = primaryPlayer;
                        player.downloadStarted = false;
                        player.setSource(primaryPlayer.uri, true);
                    } else {
                        final PanelInfo pendingPanel = AppGlobals.leftPanel;
                        // Otherwise the left panel's value is parsed as a Uri and played. A null
                        // value shows error 28, and a null panel does nothing.
                        if (pendingPanel != null) {
                            final String panelValue = (String) pendingPanel.value;
                            final Uri parse = panelValue != null ? Uri.parse(panelValue) : null;
                            if (parse != null) {
                                owner4.playUri(parse);
                            } else {
                                final StringBuilder sb4 = new StringBuilder();
                                sb4.append(owner4.activity.getString(R.string.sonostube_error_video));
                                sb4.append(" [Error Code 28]");
                                owner4.showError(sb4.toString());
                            }
                        }
                    }
                    final PanelInfo leftPanel = AppGlobals.leftPanel;
                    // Runs after either source path. For a left panel larger than 360, it resets
                    // the status clock, clears the static alignPending flag and posts clockTask to
                    // run after 10000 ms.
                    if (leftPanel != null && leftPanel.size > 360) {
                        final ConcurrentHashMap registry = AppRegistry.registry;
                        Logger3.d("Player_Start Switch stream");
                        owner4.activity.statusUpdater.resetClock();
                        final DriftAligner statusUpdater = owner4.activity.statusUpdater;
                        DriftAligner.alignPending = false;
                        statusUpdater.alignHandler.postDelayed(statusUpdater.clockTask, 10000L);
                        break;
                    }
                }
                break;
            default:
                // Default branch for any taskId not handled above.
                final View seekBar = this.owner.seekBar;
                seekBar.setEnabled(true);
                seekBar.setAlpha(1.0f);
                break;
        }
    }
}
