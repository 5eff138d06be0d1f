package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import frontier.sonostube.Model.PlayerLayout;

/**
 * Gestures on the player that its touch listener does not handle itself: a double tap goes to the
 * layout's callback.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerLayout layout;

    public GestureListener(PlayerLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        PlayerLayout.Callback callback = layout.callback;
        if (callback == null) {
            return false;
        }
        callback.onVideoDoubleTap();
        return true;
    }
}
