package unnamed;

import android.media.session.MediaSession;

import frontier.sonostube.Player.PlayerService;

/**
 * PlayerService's media session callback: media buttons and the system's media controls send the
 * same commands as the notification's buttons.
 */
public final class SessionCallback extends MediaSession.Callback {
    @Override
    public void onPlay() {
        PlayerService.postMainThreadMessage("Play");
    }

    @Override
    public void onPause() {
        PlayerService.postMainThreadMessage("Pause");
    }

    @Override
    public void onSkipToNext() {
        PlayerService.postMainThreadMessage("Next");
    }

    @Override
    public void onSkipToPrevious() {
        PlayerService.postMainThreadMessage("Prev");
    }

    @Override
    public void onStop() {
        PlayerService.postMainThreadMessage("Close");
    }
}
