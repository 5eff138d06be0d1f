/*
 * Waits for the shared VideoPlayer instance to become ready, then reports an elapsed position to a
 * callback and schedules a follow-up poll. Each run is tied to a generation number and does
 * nothing once the player's generation has changed. This ends stale polls without removing them
 * from the handler.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import frontier.sonostube.Player.VideoPlayer;

/**
 * Handles position polling
 **/
public final class PositionPoller implements Runnable {
    public final VideoPlayer player;
    public final int generation;
    public final long startTime;
    public final long baseTime;
    public final ClockTask callback;

    public PositionPoller(VideoPlayer player, int generation,
                          long startTime, long baseTime, ClockTask callback) {
        super();

        this.player = player;
        this.generation = generation;
        this.startTime = startTime;
        this.baseTime = baseTime;
        this.callback = callback;
    }

    @Override
    public final void run() {
        VideoPlayer player = this.player;
        int generation = player.generation;
        Handler stateHandler = player.stateHandler;
        if (this.generation != generation) return;
        // A generation mismatch and a missing static player both end the chain, since nothing is
        // reposted.
        if (VideoPlayer.player == null) return;

        long now = SystemClock.elapsedRealtime();
        // 3: the player is ready; keep waiting for it for at most ten seconds
        if (VideoPlayer.player.getPlaybackState() != 3 &&
                now - startTime < 10_000) {
            // Rechecks every 50 ms; once ten seconds have passed since startTime, the code falls
            // through and reports anyway.
            stateHandler.postDelayed(this, 50);
            return;
        }

        // The position is the time since baseTime, clamped at zero for the callback. Example: now
        // at 5000 and baseTime 3000 report 2000.
        long position = now - baseTime;
        callback.accept(Math.max(0, position));
        long delay = -position;
        stateHandler.postDelayed(new DelayedPoll(this, generation, position),
                Math.max(0, delay));
    }
}
