/*
 * Container the user can drag downward to dismiss. onInterceptTouchEvent takes over a downward
 * move past the touch slop once the first scrollable descendant is at its top. onTouchEvent then
 * follows the finger with translationY. On release it either runs onClose past 80dp or animates
 * back to 0.
 */
package frontier.sonostube.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class SheetLayout extends LinearLayout {
    public float lastTouchY;
    public boolean dragging = false;
    public final int touchSlop;
    public final float closeDistance;
    public Runnable onClose;
    public View scrollTarget;
    /**
     * The scroll target is looked up on the first qualifying drag and cached; the flag is never
     * reset, so a scrollable child added later is not found.
     */
    public boolean scrollTargetFound = false;

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        closeDistance = 80 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnClose(Runnable r) { this.onClose = r; }

    // Depth-first search for the first scrollable child
    public static View findScrollTarget(ViewGroup vg) {
        for(int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // Children are checked in order, and a group is searched fully before its later
            // siblings, so the first match in that order wins.
            if(child instanceof AbsListView || child instanceof RecyclerView || child instanceof ScrollView) return child;
            if(child instanceof ViewGroup) {
                View found = findScrollTarget((ViewGroup) child);
                if(found != null) return found;
            }
        }
        return null;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                dragging = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastTouchY;
                // Only a downward move counts; upward moves stay with the children.
                if(dy > touchSlop) {
                    if(!scrollTargetFound) {
                        scrollTarget = findScrollTarget(this);
                        scrollTargetFound = true;
                    }
                    // Take over the drag only when the content is scrolled to the top
                    if(scrollTarget == null || !scrollTarget.canScrollVertically(-1)) {
                        dragging = true;
                        return true;
                    }
                }
                return false;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if(!dragging) {
                    float dy = ev.getRawY() - lastTouchY;
                    if(dy > touchSlop) dragging = true;
                }
                // After an intercept, no down reaches this method, so lastTouchY still holds the
                // intercept's down point; the sheet follows the total drag and never moves above
                // its rest position.
                if(dragging) setTranslationY(Math.max(0, ev.getRawY() - lastTouchY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onClose runs with the sheet still translated; anything up to 80dp, or a release
                // without dragging, animates back to 0 in 150ms.
                if(dragging && getTranslationY() > closeDistance && onClose != null) onClose.run();
                else animate().translationY(0).setDuration(150).start();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
