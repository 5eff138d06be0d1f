package unnamed;

import android.view.MotionEvent;
import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.PlayerLayout;

/**
 * Moves the player layout down while the user drags vertically, and hands the
 * final offset to the layout when the gesture ends.
 */
public final class PlayerDragListener implements View.OnTouchListener {

    public final MainActivity activity;
    public final int touchSlop;

    public float downX;
    public float downY;
    public boolean dragging;

    public PlayerDragListener(MainActivity activity, int touchSlop) {
        this.activity = activity;
        this.touchSlop = touchSlop;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // dy is measured from the last ACTION_DOWN. On the down event itself the value is stale
        // and unused.
        float dy = ev.getRawY() - downY;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The touch is not consumed here so children still receive it.
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && dy > touchSlop && dy > Math.abs(ev.getRawX() - downX)) {
                    // A downward, mostly vertical move past the slop starts the drag.
                    dragging = true;
                    // Clears the pressed look on v once the gesture turns into a drag.
                    v.setPressed(false);
                }
                if (dragging) {
                    PlayerLayout pl = activity.lPlayer;
                    // Upward movement is clamped to 0, so the layout never rises above its rest
                    // position. The mini bar follows the same offset.
                    float newY = Math.max(0, dy);
                    pl.setTranslationY(newY);
                    View miniBar = pl.miniBar;
                    if (miniBar != null) miniBar.setTranslationY(newY);
                }
                // Moves are consumed only while dragging.
                return dragging;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gestures that never became a drag stay unconsumed.
                if (!dragging) return false;
                dragging = false;
                activity.lPlayer.handleDrag(
                        ev.getActionMasked() == MotionEvent.ACTION_UP ? dy : 0f);
                return true;
        }
        return false;
    }
}
