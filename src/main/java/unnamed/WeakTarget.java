package unnamed;

/**
 * What a WeakHolder refers to weakly.
 */
public interface WeakTarget {
}
