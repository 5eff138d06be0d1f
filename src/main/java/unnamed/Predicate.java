/*
 * Single-method test that returns whether a given object matches.
 */
package unnamed;

public interface Predicate {
    boolean apply(final Object value);
}
