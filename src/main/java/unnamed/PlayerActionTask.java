/*
 * Performs one VideoPlayer action chosen by the action byte: 0 and 2 update playback, 1 updates
 * controls, 3 handles a pending immediate-play request, and any other code may pause loading.
 */
package unnamed;

import android.os.SystemClock;

import frontier.sonostube.Player.VideoPlayer;

public final class PlayerActionTask implements Runnable {
    public final byte action;
    public final VideoPlayer player;

    public PlayerActionTask(VideoPlayer player, byte action) {

        this.action = action;
        this.player = player;

    }

    @Override
    public final void run() {

        switch (action) {
            case 0:
            case 2:
                player.updatePlayback();
                break;
            case 1:
                player.updateControls();
                break;
            case 3:
                PlaybackListener vh = player.playbackListener;
                // Needs an active player with a listener, which is cast to
                // VideoPlaybackController; the activity's pending flag is consumed once, moving
                // the player from waiting to playing.
                if (vh != null && player.active) {

                    VideoPlaybackController p;

                    p = (VideoPlaybackController) vh;

                    AppRegistry.logEvent("Player_onImmediatePlay");

                    if (p.activity.pendingImmediatePlay) {
                        p.activity.pendingImmediatePlay = false;
                        player.setWaiting(false);
                        player.setPlaying(true);
                    }
                }
                break;

            default:

          if (VideoPlayer.sharedPlayer != null) {

            // If the stopped shared player is at least 1000 ahead in buffered position, loading
            // pauses for 3000 ms of elapsed realtime; e.g. buffered 5000 and current 3500 gives
            // 1500.
            if (player.active && !VideoPlayer.sharedPlayer.isPlaying()) {

                long availableBuffer =
                        VideoPlayer.sharedPlayer.getBufferedPosition()
                                - VideoPlayer.sharedPlayer.getCurrentPosition();

                if (availableBuffer >= 1000) {

                    AppRegistry.logEvent("Player_pauseLoading");

                    RangedDataSource.loadingPausedUntil = SystemClock.elapsedRealtime() + 3000L;
                }
            }
          } else {
            player.getClass();
          }
            break;
        }

    }
}
