/*
 * Smooth scroller that a PageSnapper uses to move a target view quickly into its snapped position.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public final class SnapScroller extends LinearScroller {
    public final PageSnapper snapHelper;

    public SnapScroller(PageSnapper snapHelper, Context context) {
        super(context);
        this.snapHelper = snapHelper;
    }

    @Override
    public final float speedPerPixel(DisplayMetrics display) {
        // Gives 100 ms per inch of travel; for example, at 400 dpi that is 0.25 ms per pixel.
        return 100.0F / display.densityDpi;
    }

    @Override
    public final int timeForDistance(int dx) {
        // Caps the time of each scroll step at 100 ms, however far it travels.
        return Math.min(100, super.timeForDistance(dx));
    }

    @Override
    public final void onTargetFound(View targetView, ScrollAction action) {
        PageSnapper snap = this.snapHelper;
        int[] out = snap.distanceToSnap(snap.recyclerView.getLayoutManager(), targetView);
        int x = out[0];
        int y = out[1];
        int dist = Math.max(Math.abs(x), Math.abs(y));
        // Uses the larger of the two snap distances; for example, a capped 100 ms becomes ceil(100
        // / 0.3356) = 298 ms. A zero time leaves the action unchanged.
        int time = (int)Math.ceil(timeForDistance(dist) / 0.3356);
        if (time > 0) {
            action.dx = x;
            action.dy = y;
            action.duration = time;
            action.interpolator = interpolator;
            action.changed = true;
        }

    }
}
