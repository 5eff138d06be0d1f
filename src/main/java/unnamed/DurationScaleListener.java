/*
 * Forwards each animator duration-scale change into the durationScale field of the owner's
 * scaleHolder, cast to DurationScaleHolder.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    public final ActionModeCallback owner;

    public DurationScaleListener(ActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged(float f) {
        ((DurationScaleHolder) this.owner.scaleHolder).durationScale = f;
    }
}
