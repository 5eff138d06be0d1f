package unnamed;

/**
 * What a DelegateWrapper hands on to.
 */
public interface DelegateTarget {
}
