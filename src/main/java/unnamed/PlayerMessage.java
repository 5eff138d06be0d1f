/*
 * Message for a target, dispatched through the internal player's handler. Each instance may be
 * sent only once. If the player is released or its playback thread is dead, the message is dropped
 * with a warning and waiting threads are woken through markProcessed.
 */
package unnamed;

import android.os.Looper;

public final class PlayerMessage {
  /**
   * Synchronized because notifyAll must hold this object's monitor, the one waiting threads block
   * on.
   */
  public final synchronized void markProcessed(boolean processed) {
    this.notifyAll();
  }

  public PlayerMessage(Player2 internalPlayer, MessageTarget target, Timeline timeline, int defaultPosition, Looper looper) {
    this.internalPlayer = internalPlayer;
    this.target = target;
    this.looper = looper;
  }
  public short messageType;
  public final Looper looper;
  public final Player2 internalPlayer;
  public boolean sent;
  public Object payload;
  public final MessageTarget target;

  public final void send() {
    // A second send on the same instance fails this check.
    Assertions.checkState(!this.sent);
    this.sent = true;
    Player2 player = this.internalPlayer;
    if (!player.released && player.playbackLooper.getThread().isAlive()) {
      // Posts this object as the message obj with what-code 14.
      player.handler.obtainMessage(14, this).sendToTarget();
    } else {
      Assertions.logWarning("ExoPlayerImplInternal", "Ignoring messages sent after release.");
      this.markProcessed(false);
    }
  }
}
