/*
 * Forwards each frame of a ValueAnimator to AnimatedValueTarget.applyAnimatedValue, together with
 * a fixed factor given at construction.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class FloatAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AnimatedValueTarget owner;
    public final float factor;

    public FloatAnimationUpdateListener(AnimatedValueTarget animatedValueTarget, float f) {
        this.owner = animatedValueTarget;
        this.factor = f;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast assumes a float-valued animator; any other animated value type throws
        // ClassCastException.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.owner.applyAnimatedValue(floatValue, this.factor);
    }
}
