/*
 * Coordinator behavior for a bottom bar that slides out as content scrolls down and back as it
 * scrolls up, keeping any snackbar anchored above it. Nested scrolls move the bar by the consumed
 * distance. onStopNestedScroll snaps a half-hidden bar using the last nonzero scroll delta. The
 * static locked flag pins the bar in place.
 */
package frontier.sonostube.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class BottomNavBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Static, so one value is shared by every instance; while set, scrolls pin the bar at
     * translation 0 and no snapping happens.
     */
    public static boolean locked = false;
    /**
     * Updated only by scroll steps with nonzero movement, so the snap direction survives a final
     * zero-delta event.
     */
    public int lastScrollDy = 0;

    public BottomNavBehavior() { }
    public BottomNavBehavior(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    // Anchors a snackbar to the top of the navigation bar
    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if(dependency instanceof Snackbar.SnackbarLayout && dependency.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
            int id = child.getId();
            // Also drops the cached anchor views
            params.setAnchorId(id);
            params.anchorGravity = Gravity.TOP;
            params.gravity = Gravity.TOP;
            dependency.setLayoutParams(params);
        }
        return false;
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        // Ignores downward consumption from content that cannot scroll either way, so a
        // non-scrollable view does not hide the bar.
        if (dyConsumed > 0 && !target.canScrollVertically(1) && !target.canScrollVertically(-1)) {
            return;
        }
        if(locked) {
            if(child.getTranslationY() != 0) child.setTranslationY(0);
            return;
        }
        if(dyConsumed != 0) lastScrollDy = dyConsumed;
        // Stops a running snap animation so it does not fight the manual translation.
        child.animate().cancel();
        float max = child.getHeight();
        // Clamped to [0, height]; e.g. height 56, translation 50 and dy 10 give 60, stored as 56
        // (fully hidden).
        float y = child.getTranslationY() + dyConsumed;
        if(y < 0) y = 0;
        else if(y > max) y = max;
        child.setTranslationY(y);
    }

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
        Objects.requireNonNull(child);
        return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    // Snaps a partly hidden bar fully in or out depending on the last scroll direction
    @Override
    public final void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        if(locked) return;

        float t = child.getTranslationY();
        float h = child.getHeight();

        if(t <= 0 || t >= h) return;
        float end = lastScrollDy <= 0 ? 0 : h;
        child.animate().translationY(end).setDuration(150).start();
    }
}
