/*
 * Runs one of several deferred UI and playback actions, chosen by the kind byte. The target, index
 * and payload fields change meaning per kind: a playlist tap, a batch of hidden ids, listener
 * notification, a volume icon update, a background fetch of format links, applying those links, a
 * polling step waiting for the speaker to start, a room volume change, or a file sync. Several
 * kinds compare index with a current counter and return early when it no longer matches, so a task
 * posted for an older request does nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.chaquo.python.PyObject;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * Runnable whose behaviour is selected by the `kind` byte; the types of the
 * operands depend on it.
 */
public final class UiActionTask implements Runnable {
    /**
     * Selects the branch in run; values with no case of their own fall to the default branch,
     * which plays a playlist item.
     */
    public final byte kind;
    public final Object target;   // owner / receiver
    public final int   index;     // count / index / epoch
    public final Object payload;  // item / flag / list

    /**
     * The two constructors differ only in parameter order and payload type, so callers pick one by
     * argument order; both store the same four fields.
     */
    public UiActionTask(Object target, Serializable payload, int index, byte kind) {
        this.kind = kind; this.target = target; this.payload = payload; this.index = index;
    }
    public UiActionTask(Object target, int index, Object payload, byte kind) {
        this.kind = kind; this.target = target; this.index = index; this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            // When AppGlobals.columnCount equals index and the item's id matches the current item,
            // the player is only brought up; any other tap restarts the item from position 0.
            case 0: {
                PlaylistAdapter adapter = (PlaylistAdapter) target;
                int position                = index;
                VideoItem item         = (VideoItem) payload;
                MainActivity activity = adapter.activity;

                if (AppGlobals.columnCount == position) {
                    VideoItem current = AppGlobals.currentItem;
                    if (current != null && item.id.equals(current.id)) {
                        activity.playerController.showPlaying();
                        return;
                    }
                }
                item.startPosition = 0;
                activity.playerController.playItem(item);
                return;
            }
            case 1: {
                PlaybackManager manager = (PlaybackManager) target;
                ArrayList              ids     = (ArrayList) payload;
                int                       requestId   = index;

                if (requestId != AppGlobals.requestCounter.get()) return;  // stale

                // The ids join the shared hidden set before the adapter refresh, so the refresh
                // already sees them.
                AppGlobals.hiddenIds.addAll(ids);
                manager.adapter.notifyChanged();
                if (AppGlobals.columnCount != 1 && AppGlobals.getActiveStream() != null) {
                    manager.activity.playerController.updateNeighbors(AppGlobals.getActiveStream());
                }
                return;
            }
            case 2: {
                CopyOnWriteArraySet listeners  = (CopyOnWriteArraySet) target;
                int  hash           = index;
                Callback callback    = (Callback) payload;

                // Released entries are skipped; a hash of -1 adds no flag, but the entry is still
                // marked dirty and its listener still called.
                for (ListenerEntry entry : (CopyOnWriteArraySet<ListenerEntry>) listeners) {
                    if (entry.released) continue;
                    if (hash != -1) entry.flags.add(hash);
                    entry.dirty   = true;
                    callback.invoke(entry.listener);
                }
                return;
            }
            // A null payload counts as false.
            case 3:
                ((MainActivity) target).updateVolumeIcon(index, payload != null && (Boolean) payload);
                return;
            case 4: {
                VideoPlaybackController helper    = (VideoPlaybackController) target;
                String    streamId    = (String) payload;
                int                      requestId   = index;

                HashMap deferredUrls = null;
                // This branch blocks on the fetch, and its result is handed back through
                // runOnUiThread.
                try {
                    // The helper is initialized lazily; if downloadRelease is still null
                    // afterwards, no fetch happens and the map stays null.
                    if (YtDlpHelper.downloadRelease == null) {
                        YtDlpHelper.initialize(helper.activity);
                    }
                    if (YtDlpHelper.downloadRelease != null) {
                        PyObject rawJson = YtDlpHelper.downloadRelease.call(
                            "https://www.youtube.com/watch?v=" + streamId
                        );
                        deferredUrls = YtDlpHelper.buildFormatUrlMap(new JSONArray(rawJson.toString()));
                    }
                } catch (Exception | OutOfMemoryError e) {
                    // Any failure, including running out of memory, is only logged, and the map
                    // stays null.
                    Logger3.d("Player_quality: no fresh links (" + e + ")");
                }
                // The follow-up task is posted even when no links were found, carrying a null map
                // and the same request id.
                helper.activity.runOnUiThread(
                        new YouTubeFetchTask(helper, streamId, requestId, deferredUrls,
                                (byte) 2));
                return;
            }
            case 5: {
                VideoPlaybackController helper = (VideoPlaybackController) target;
                int                      hash       = index;
                VideoItem                item       = (VideoItem) payload;
                VideoPlayer                  player     = helper.player;

                // Stale if the controller has started another request, or if the current item
                // changed since the fetch began.
                if (hash != helper.requestId) return;
                VideoItem currentStream = AppGlobals.currentItem;
                if (currentStream == null || !item.id.equals(currentStream.id)) return;

                // Pending links are taken and cleared in one step, so a later task cannot apply
                // them again.
                HashMap cachedUrls = helper.pendingLinks;
                helper.pendingLinks = null;
                helper.linksPending = false;

                HashMap freshUrls = null;
                // Links are swapped in place only when they exist and the player is prepared and
                // not ended; a null resolved source shows the loading state and stops.
                if (cachedUrls != null && player.isPrepared() && !player.isEnded()) {
                    helper.formatLinks = cachedUrls;
                    LoadedVideo loaded           = helper.resolveSource(item, false);
                    if (loaded == null) { helper.showLoadingState(); return; }
                    freshUrls = helper.switchSource(loaded, true) ? cachedUrls : null;
                }
                // freshUrls is non-null only if switchSource returned true; otherwise, for example
                // with no cached links, the hint is shown instead.
                if (freshUrls != null) {
                    Logger3.d("Player_quality: in place, with fresh links");
                    helper.showLoadingState();
                } else {
                    Logger3.d("Player_quality: loading the video again");
                    helper.showHint();
                }
                return;
            }
            case 6: {
                AlignTask stateMachine      = (AlignTask) target;
                int                       hash         = index;
                String        playerState  = (String) payload;

                if (hash != stateMachine.aligner.cancelCount) return;  // stale callback

                // PLAYING counts only while not suspended and once the local video has finished
                // loading; until then the check repeats every 50 ms.
                if (!DriftAligner.suspended && playerState.equals("PLAYING")) {
                    if (!VideoPlayer.isLoading()) {
                        // Sonos started playing
                        DriftAligner.suspended = true;
                        Logger3.d("Runnable_Sonos Play Catched");
                        stateMachine.aligner.syncHandler.removeCallbacks(stateMachine.aligner.driftTask);
                        stateMachine.aligner.alignHandler.removeCallbacks(stateMachine.aligner.clockTask);
                        // The follow-up is delayed by AppGlobals.volume times 1000 ms, rounded and
                        // floored at 0, so a value of 0.25 gives 250 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new SpeakerPlayTask(stateMachine, hash, (byte) 1),
                                Math.max(0, Math.round(AppGlobals.volume * 1000f)));
                    } else {
                        // video still loading — check again shortly
                        stateMachine.aligner.syncHandler.removeCallbacks(stateMachine.aligner.driftTask);
                        stateMachine.aligner.syncHandler.postDelayed(stateMachine.aligner.driftTask, 50);
                    }
                } else if (!DriftAligner.resyncPending && !DriftAligner.suspended) {
                    // The time since anchorTime decides when waiting gives up.
                    long elapsedMs = SystemClock.elapsedRealtime() - stateMachine.aligner.anchorTime;
                    if (playerState.equals("BUFFERING"))
                        stateMachine.aligner.flagged = true;

                    // Gives up when STOPPED after a BUFFERING was seen or after 4 s, or in any
                    // state after 25 s; STOPPED at 3000 ms with no earlier BUFFERING keeps
                    // polling.
                    if ((playerState.equals("STOPPED") && (stateMachine.aligner.flagged || elapsedMs > 4000))
                            || elapsedMs > 25000) {
                        Logger3.d("Runnable_Sonos didn't start: " + playerState + " after " + elapsedMs + " ms");
                        stateMachine.aligner.syncHandler.removeCallbacks(stateMachine.aligner.driftTask);
                        stateMachine.aligner.alignHandler.removeCallbacks(stateMachine.aligner.clockTask);
                        // Set before posting the restart, so this give-up path cannot run again.
                        DriftAligner.resyncPending = true;
                        stateMachine.aligner.activity.playerController.activity.runOnUiThread(
                                new PlayerStartTask(stateMachine.aligner.activity.playerController,
                                        (byte) 1));
                    } else {
                        stateMachine.aligner.syncHandler.removeCallbacks(stateMachine.aligner.driftTask);
                        stateMachine.aligner.syncHandler.postDelayed(stateMachine.aligner.driftTask, 50);
                    }
                }
                return;
            }
            case 7: {
                VolumeSeekListener listener    = (VolumeSeekListener) target;
                String trackingId = (String) payload;
                int                       progress   = index;

                // Only the latest progress for this room proceeds: if the cache now holds another
                // value for the id, this task is stale.
                if (!Integer.valueOf(progress)
                        .equals(SonosRoomAdapter.cache.get(trackingId)))
                    return;

                SonosZone room = (SonosZone) AppGlobals.itemsById
                        .get(trackingId);
                // A missing room or a null result from setVolume leaves channelCache untouched.
                if (room == null || room.setVolume(progress) == null) return;

                AppGlobals.channelCache.put(trackingId, progress);
                listener.owner.parent.refresh();
                return;
            }
            case 8: {
                // Same as kind 0, except the item is compared with the active stream instead of
                // currentItem.
                PlaylistAdapter adapter = (PlaylistAdapter) target;
                int position                = index;
                VideoItem item         = (VideoItem) payload;
                MainActivity activity = adapter.activity;

                if (AppGlobals.columnCount == position && AppGlobals.getActiveStream() != null
                        && item.id.equals(AppGlobals.getActiveStream().id)) {
                    activity.playerController.showPlaying();
                } else {
                    item.startPosition = 0;
                    activity.playerController.playItem(item);
                }
                return;
            }
            default:
            {
                PlaylistAdapter adapter = (PlaylistAdapter) target;
                int position                = index;
                VideoItem item         = (VideoItem) payload;
                MainActivity activity = adapter.activity;

                if (AppGlobals.columnCount == position) {
                    VideoItem current = AppGlobals.currentItem;
                    if (current != null && item.id.equals(current.id)) {
                        activity.playerController.showPlaying();
                        return;
                    }
                }
                item.startPosition = 0;
                activity.playerController.playItem(item);
                return;
            }
            // Reached for kind 9 even though written after default, since Java matches case labels
            // regardless of their order.
            case 9: {
                MainActivity activity = (MainActivity) target;
                ArrayList pairs    = (ArrayList) payload;
                int        documentsTreeType = index;
                // Without a session nothing is synced and no toast is shown.
                TaggedHolder syncSession = DialogState.createSyncSession(activity);
                if (syncSession == null) return;
                DialogState.syncFiles(activity, syncSession, pairs, documentsTreeType, false);
                // Index 2 shows the pushed message; any other value shows the pulled one.
                activity.showResourceToast(
                        documentsTreeType == 2
                                ? R.string.sonostube_dropbox_pushed : R.string.sonostube_dropbox_pulled);
                return;
            }
        }
    }
}
