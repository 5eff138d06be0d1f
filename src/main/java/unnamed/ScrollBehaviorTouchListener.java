/*
 * When touch exploration turns on, calls into the stored behavior with its view, but only if the
 * behavior's j field equals 1. Kind 0 casts the behavior to HideBottomViewOnScrollBehavior and
 * calls r. Any other kind casts it to HideViewOnScrollBehavior and calls s. A switch to disabled
 * does nothing in either branch.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.HideViewOnScrollBehavior;

/**
 * Reacts to touch exploration being turned on for a hide-on-scroll behavior and its view.
 */
public final class ScrollBehaviorTouchListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    /**
     * Typed as fs but cast in onTouchExplorationStateChanged, so it must be the class that matches
     * kind, or the cast throws ClassCastException.
     */
    public final fs behavior;
    public final View view;
    public final byte kind;

    public ScrollBehaviorTouchListener(fs behavior, View childView, byte kind) {
        this.kind = kind;
        this.behavior = behavior;
        this.view = childView;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean isTouchExplorationEnabled) {
        View childView;
        switch (kind) {
            default:
                HideViewOnScrollBehavior hideViewOnScrollBehavior = (HideViewOnScrollBehavior) this.behavior;

                childView = this.view;
                if (isTouchExplorationEnabled && hideViewOnScrollBehavior.j == 1) {
                    hideViewOnScrollBehavior.s(childView);
                }
                break;
            case 0:
                HideBottomViewOnScrollBehavior hideBottomViewOnScrollBehavior = (HideBottomViewOnScrollBehavior) this.behavior;

                childView = this.view;
                if (isTouchExplorationEnabled && hideBottomViewOnScrollBehavior.j == 1) {
                    hideBottomViewOnScrollBehavior.r(childView);
                }
        }
    }
}
