/*
 * Declares one method, getStore, which returns an androidx.lifecycle.a.
 */
package unnamed;

public interface StoreProvider {
    androidx.lifecycle.a getStore();
}
