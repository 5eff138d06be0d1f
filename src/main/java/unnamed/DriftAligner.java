/*
 * Keeps a video player's position aligned with a Sonos zone's playback position. alignVideo pauses
 * the player, seeks it to a target built from the reported position, the report's age, the
 * round-trip time and a lead time, then posts an AlignCheck. startAlignment starts a SyncWorker
 * thread for the zone whose id is stored in AppGlobals.lastError, and inProgress blocks
 * overlapping workers. Tasks run on handlers bound to the main looper. resetState bumps both
 * generation counters and clears the offset state so a fresh alignment can begin.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;

import java.util.concurrent.ConcurrentHashMap;

public final class DriftAligner {
    /**
     * These static pending flags start true; cancelAlignment, stopResync and stopClock each set
     * the matching one back to true.
     */
    public static volatile boolean clockPending = true;
    public static volatile boolean resyncPending = true;
    public static volatile boolean resetPending = true;
    public static volatile boolean msearchPending = true;
    public static volatile boolean refreshInProgress;
    /**
     * Each AlignTask gets its own kind byte. The cancel methods show clockTask runs on
     * alignHandler, driftTask on syncHandler, resetTask on resyncHandler and seekTask on
     * resetHandler.
     */
    public final AlignTask clockTask = new AlignTask(this, (byte)0);
    public final AlignTask driftTask = new AlignTask(this, (byte)1);
    public long lastPollTime = 0;
    public boolean polling = false;
    public int cancelCount = 0;
    public final AlignTask resetTask = new AlignTask(this, (byte)2);
    public int resetCount = 0;
    public int idleCount = 0;
    public final AlignTask idleTask = new AlignTask(this, (byte)3);
    public int delayStep = 0;
    /**
     * Milliseconds added to the elapsed-realtime clock to get alignAt in alignVideo, so this value
     * also feeds into targetMs.
     */
    public long leadMs = 2000;
    public int stateGeneration = 0;
    /**
     * Every handler uses the main looper, so the tasks posted to them run on the main thread.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    public final Handler resetHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because startAlignment reads it and hands the value to a SyncWorker thread;
     * resetState increments it.
     */
    public volatile int generation = 0;
    public boolean inProgress = false;
    public Long pendingOffset = null;
    public boolean synced = false;
    public Long lastOffset = null;
    public long lastValue = 0;
    public final AlignTask seekTask = new AlignTask(this, (byte)4);
    public boolean drifted = false;
    public final MainActivity activity;
    public final VideoPlayer player;
    public final Handler alignHandler = new Handler(Looper.getMainLooper());
    public final Handler syncHandler = new Handler(Looper.getMainLooper());
    public final Handler resyncHandler = new Handler(Looper.getMainLooper());
    public final Handler idleHandler = new Handler(Looper.getMainLooper());

    public DriftAligner(MainActivity activity) {
        this.activity = activity;
        this.player = activity.videoPlayer;
    }

    // ── Alignment ────────────────────────────────────────────────────────────

    public final void alignVideo(long sonosPositionMs, long transportStateAgeMs, long rttMs) {
        // alignAt is the moment the seek is aimed at; targetMs adds the Sonos position and the
        // round-trip time and subtracts how old the reported transport state is.
        long alignAt = SystemClock.elapsedRealtime() + leadMs;
        long targetMs = alignAt - transportStateAgeMs + sonosPositionMs + rttMs;
        long lastSeek = activity.lastSeekPosition;
        // Proceeds only when no seek has been recorded or the target is more than a second behind
        // the last one. With lastSeek 5000, a target of 3900 aligns but 4500 is skipped.
        if (lastSeek <= 0 || targetMs < lastSeek - 1_000) {
            String message = StringFormat2.finish(TextBuilder.around(targetMs, "Drift_align video to ", " (Sonos ").append(sonosPositionMs).append(", lead "), leadMs, " ms)");
            ConcurrentHashMap logEntries = LogStore.entries;
            Logger3.d(message);
            AlignCallback callback = new AlignCallback(this);
            PlayerEngine engine = VideoPlayer.engine;
            VideoPlayer player = this.player;
            // Without an engine the message is still logged, but the player is not moved.
            if (engine == null) {
                return;
            }
            // Pause, seek to the target position and check the result shortly after
            if (player.attached && engine.isPrepared() && !player.playingFlag) {
                Logger3.d(TextBuilder.around(targetMs, "Player_align ", " in ").append(alignAt - SystemClock.elapsedRealtime()).append(" ms").toString());
                player.clearCallbacks();
                // Bumping alignGeneration gives this attempt an id, which AlignCheck receives
                // along with the start time and alignAt.
                int alignId = ++player.alignGeneration;
                player.playingFlag = true;
                player.buffering = false;
                VideoPlayer.engine.setPlaying(false);
                // Negative targets are clamped to 0.
                VideoPlayer.engine.seekTo(Math.max(0L, targetMs));
                long startedAt = SystemClock.elapsedRealtime();
                player.handler.postDelayed(new AlignCheck(player, alignId, startedAt, alignAt, callback), 50);
            }
        }
    }

    // ── Resync ────────────────────────────────────────────────────────────────

    public final void startAlignment(boolean hasNewRtt) {
        // Skips while a worker is running or when AppGlobals.lastError holds no zone id.
        if (!inProgress && AppGlobals.lastError != null) {
            VideoPlayer player = this.player;
            // With a new RTT the player must be buffering with playback active. Otherwise it must
            // be loading, with no speed override and no alignment in flight.
            if (hasNewRtt) {
                if (!player.buffering || !player.isPlaybackActive()) {
                    return;
                }
            } else {
                if (!VideoPlayer.isLoading()) {
                    return;
                }
                if (player.speedOverridden || player.playingFlag) {
                    return;
                }
            }

            SonosZone zone = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
            // An id that maps to nothing leaves inProgress false, so a later call can try again.
            if(zone != null) {
                // generation is read before the thread starts, so a later resetState leaves the
                // worker holding the older value.
                int currentGeneration = generation;
                inProgress = true;
                (new Thread(new SyncWorker(this, currentGeneration, zone, hasNewRtt))).start();
            }
        }
    }

    public final void cancelAlignment() {
        // Only the drift task is removed. resetState is not called, so the offsets and inProgress
        // stay as they are.
        cancelCount++;
        resyncPending = true;
        syncHandler.removeCallbacks(driftTask);
    }

    public final void stopResync() {
        resetPending = true;
        resyncHandler.removeCallbacks(resetTask);
        // Unlike cancelAlignment, this also wipes all sync state through resetState.
        resetState();
    }

    public final void resetState() {
        resetHandler.removeCallbacks(seekTask);
        // Passing null removes every callback and message on delayHandler, including DelayTasks
        // posted by onDelayChanged.
        delayHandler.removeCallbacksAndMessages(null);
        stateGeneration++;
        generation++;
        // Clearing inProgress lets startAlignment launch a new worker.
        inProgress = false;
        pendingOffset = null;
        synced = false;
        lastOffset = null;
        lastValue = 0;
    }

    public final void stopClock() {
        clockPending = true;
        alignHandler.removeCallbacks(clockTask);
    }

    /**
     * Returns 2 when playback is inactive and 1 before sync. It returns 4 when idle with a pending
     * offset and the last offset within 150 ms, and 3 otherwise. A lastOffset of -120 gives 4; 200
     * gives 3.
     */
    public final int getSyncState(){
        VideoPlayer player = this.player;
        if (!player.isPlaybackActive()) return 2;
        if (!synced ) return 1;
        if (pendingOffset != null && !player.playingFlag && !player.speedOverridden && !player.buffering && VideoPlayer.isLoading()) {
            Long lastOffset = this.lastOffset;
            // A null lastOffset counts as within tolerance.
            if (lastOffset == null || Math.abs(lastOffset.longValue()) <= 150L) {
                return 4;
            }
        }
        return 3;
    }

    // ── Video delay compensation ──────────────────────────────────────────────

    /** Moves the video after the video delay changed by deltaMs. */
    public final void onDelayChanged(long deltaMs) {
        // A zero change, or a player that is not loading, leaves everything untouched.
        if (deltaMs == 0) return;
        if (!VideoPlayer.isLoading()) return;
        // The pending offset moves against the delay: 500 with a delta of 200 becomes 300.
        if (pendingOffset != null) pendingOffset = pendingOffset - deltaMs;
        String message = "Drift_the Video Delay changed by " + deltaMs + " ms, the video is moved";
        ConcurrentHashMap logEntries = LogStore.entries;
        Logger3.d(message);
        drifted = true;
        // delayStep restarts at 0, and the DelayTask runs 300 ms later on the main thread.
        delayStep = 0;
        DelayTask delayTask = new DelayTask(this, (byte)0);
        delayHandler.postDelayed(delayTask, 300);
    }
}
