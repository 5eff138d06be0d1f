/*
 * Single-method function type that maps one object to another. Implementations supply the mapping
 * and callers only see Object in and out.
 */
package unnamed;

public interface Transformer {
    Object apply(Object obj);
}
