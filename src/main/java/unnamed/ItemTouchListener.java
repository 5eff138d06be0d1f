/*
 * Routes a RecyclerView's touch stream into a shared SwipeHelper so that an item follows the
 * finger by its swipe offset. onInterceptTouchEvent starts each gesture. On down it records the
 * pointer and start point, renews the velocity tracker and may re-grab an item whose view is still
 * in the helper's swipe children. It returns true once a holder is selected, and from then on
 * onTouchEvent receives the rest of the stream. onTouchEvent feeds moves into the helper, redraws,
 * and clears the selection on up or cancel. Both callbacks read and write the helper's
 * activePointerId, where -1 means no pointer is tracked.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemTouchListener implements TouchListener {
    /**
     * Shared swipe state that both touch callbacks change; this listener keeps no state of its
     * own.
     */
    public final SwipeHelper helper;

    public ItemTouchListener(SwipeHelper sh) {
        this.helper = sh;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        SwipeHelper sh = this.helper;
        ScrollerRunnable runnable = sh.scroller;
        sh.gestureDetector.onTouchEvent(event);
        VelocityTracker tracker = sh.velocityTracker;
        if (tracker != null) {
            tracker.addMovement(event);
        }
        // With no tracked pointer (-1), the event only reaches the gesture detector and the
        // velocity tracker.
        if (sh.activePointerId != -1) {
            int action = event.getActionMasked();
            // findPointerIndex gives a negative index when the tracked pointer is absent from this
            // event, so handlePointer and the move step are skipped.
            int pointerIdx = event.findPointerIndex(sh.activePointerId);
            if (pointerIdx >= 0) {
                sh.handlePointer(action, pointerIdx, event);
            }
            RecyclerView.ViewHolder vh = sh.selectedHolder;
            if (vh != null) {
                switch (action) {
                    case  MotionEvent.ACTION_MOVE /*2*/: {
                        if (pointerIdx >= 0) {
                            sh.moveSwipe(sh.swipeFlags, pointerIdx, event);
                            sh.updateSwipe(vh);
                            // Drops any pending post of the scroller before running it now, so
                            // this move does not leave an extra queued run; invalidate then
                            // redraws the new offset.
                            sh.recyclerView.removeCallbacks(runnable);
                            runnable.run();
                            sh.recyclerView.invalidate();
                        }
                        return;
                    }
                    case  MotionEvent.ACTION_CANCEL /*3*/: {
                        // Cancel clears the collected velocity before falling into the up path, so
                        // the release carries no motion from the cancelled gesture.
                        VelocityTracker velocityTracker = sh.velocityTracker;
                        if (velocityTracker != null) {
                            velocityTracker.clear();
                        }
                    }
                    // falls through
                    case  MotionEvent.ACTION_UP /*1*/: {
                        sh.select( null, 0);
                        sh.activePointerId = -1;
                        return;
                    }
                    // If the lifted finger is the tracked one, tracking passes to another of the
                    // first two pointers: lifting index 0 hands over to index 1, and any other
                    // index hands over to index 0.
                    case  MotionEvent.ACTION_POINTER_UP /*6*/: {
                        int actionIndex = event.getActionIndex();
                        if (event.getPointerId(actionIndex) == sh.activePointerId) {
                            sh.activePointerId = event.getPointerId(actionIndex == 0 ? 1 : 0);
                            sh.moveSwipe(sh.swipeFlags, actionIndex, event);
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent me) {
        SwipeHelper sh = this.helper;
        sh.gestureDetector.onTouchEvent(me);
        int action = me.getActionMasked();
        int initialPointerIndex;
        // Action 0 is ACTION_DOWN; the 3 and 1 below are CANCEL and UP, which end the gesture.
        if (action == 0) {
            sh.activePointerId = me.getPointerId(0);
            sh.initialX = me.getX();
            sh.initialY = me.getY();
            VelocityTracker velocityTracker = sh.velocityTracker;
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            // Each gesture gets a fresh tracker, and the previous one is recycled, so velocity
            // never spans two gestures.
            sh.velocityTracker = VelocityTracker.obtain();
            if (sh.selectedHolder == null) {
                SwipeChild recoverAnimation = null;
                ArrayList<SwipeChild> items = sh.swipeChildren;
                if (!items.isEmpty()) {
                    View target = sh.findChildView(me);
                    // Searches from the newest entry backwards for the swipe child whose view lies
                    // under the finger.
                    for (initialPointerIndex = items.size() - 1; initialPointerIndex >= 0; initialPointerIndex--) {
                        SwipeChild anim = items.get(initialPointerIndex);
                        if (anim.holder.itemView == target) {
                            recoverAnimation = anim;
                            break;
                        }
                    }
                }
                if (recoverAnimation != null) {
                    RecyclerView.ViewHolder vh = recoverAnimation.holder;
                    // Shifts the start point back by the child's current offset. For example, a
                    // touch at x 100 on a child offset by 40 leaves initialX at 60, so the
                    // distance from the start point already equals the offset the child has.
                    sh.initialX -= recoverAnimation.offsetX;
                    sh.initialY -= recoverAnimation.offsetY;
                    sh.releaseHolder(vh, true);
                    // clearView runs only when the view was actually listed in removedViews.
                    if (sh.removedViews.remove(vh.itemView)) {
                        sh.callback.clearView(sh.recyclerView, vh);
                    }
                    sh.select(vh, recoverAnimation.flags);
                    sh.moveSwipe(sh.swipeFlags, 0, me);
                }
            }
        } else if (action != 3 && action != 1) {
            initialPointerIndex = sh.activePointerId;
            if (initialPointerIndex != -1 && (initialPointerIndex = me.findPointerIndex(initialPointerIndex)) >= 0) {
                sh.handlePointer(action, initialPointerIndex, me);
            }
        } else {
            sh.activePointerId = -1;
            sh.select(null, 0);
        }
        VelocityTracker velocityTracker2 = sh.velocityTracker;
        if (velocityTracker2 != null) {
            velocityTracker2.addMovement(me);
        }
        // Returning true hands the rest of this gesture to onTouchEvent.
        return sh.selectedHolder != null;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // When a child asks the parent not to intercept, any current selection is dropped.
        if (disallowIntercept) {
            SwipeHelper sh = this.helper;
            sh.select(null, 0);
        }
    }
}
