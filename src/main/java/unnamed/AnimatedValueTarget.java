package unnamed;

/**
 * What a FloatAnimationUpdateListener hands each animated value to, with its fixed factor.
 */
public interface AnimatedValueTarget {
    void applyAnimatedValue(float value, float factor);
}
