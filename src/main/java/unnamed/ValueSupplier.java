/*
 * Supplies one value per get() call, as an untyped Object.
 */
package unnamed;

public interface ValueSupplier {
    Object get();
}
