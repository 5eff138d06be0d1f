package unnamed;

/**
 * The element type of AudioPassthroughPlan's kind-0 array.
 */
public final class ob2 {
}
