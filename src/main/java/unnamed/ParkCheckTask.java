/*
 * Polls on the loader's main handler every 20 ms until the player's state reads 3 or 1.5 s have
 * passed since startTime. It then logs the offset from the start point, replaces any pending reset
 * with PlayerActionTask code 4 after 100 ms, and starts the playback thread. If readyCondition
 * returns false, polling stops and nothing is started.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import frontier.sonostube.Player.VideoPlayer;

import java.util.concurrent.ConcurrentHashMap;

public final class ParkCheckTask implements Runnable {
   public final MediaLoader player;
   public final CancelCheck readyCondition;
   public final long startTime;
   public final long startPosition;
   public final Thread playbackThread;

   public ParkCheckTask(MediaLoader player, CancelCheck readyCondition, long startTime, long startPosition, Thread playbackThread) {
      this.player = player;
      this.readyCondition = readyCondition;
      this.startTime = startTime;
      this.startPosition = startPosition;
      this.playbackThread = playbackThread;
   }

   @Override
   public final void run() {
      if (!this.readyCondition.getAsBoolean()) {
         return;
      }

      long elapsed = SystemClock.elapsedRealtime() - this.startTime;
      MediaLoader loader = this.player;
      b80 playbackState = VideoPlayer.playbackState;
      // state 3 is ready; after 1.5 s it goes on anyway
      if (playbackState != null && playbackState.s() == 3 || elapsed >= 1500L) {
         long offset = this.startPosition;
         // An offset within ±80 ms logs no move: 50 leaves out ", moved to it", 120 adds it.
         String message = TextBuilders.wrapNumber(offset, "Player_parked ", " ms from the start point")
               .append(offset >= -80L && offset <= 80L ? "" : ", moved to it").append(", ready after ").append(elapsed)
               .append(" ms").toString();
         ConcurrentHashMap cache = AppRegistry.cache;
         Logger3.debug(message);
         VideoPlayer videoPlayer = loader.player;
         Handler resetHandler = videoPlayer.resetHandler;
         // Removing every callback first leaves the new task as the only one pending on
         // resetHandler.
         resetHandler.removeCallbacksAndMessages(null);
         resetHandler.postDelayed(new PlayerActionTask(videoPlayer, (byte) 4), 100L);
         this.playbackThread.start();
         return;
      }

      loader.mainHandler.postDelayed(this, 20L);
   }
}
