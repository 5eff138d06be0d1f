/*
 * Wraps a ValueSupplier so its get runs at most once per instance, using double-checked locking on
 * a private lock. The volatile initialized flag is written after value, so a thread that reads
 * true also sees the stored value. The cache fields are transient, and deserialization returns a
 * fresh instance that has not yet been evaluated.
 */
package unnamed;

import java.io.Serializable;

public final class MemoizingSupplier implements ValueSupplier, Serializable {
    public final ValueSupplier delegate;
    public final transient Object lock = new Object();

    public transient volatile boolean initialized;
    public transient Object value;

    public MemoizingSupplier(ValueSupplier delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces the deserialized object with a new one around the same delegate, so lock is never
     * null after deserialization.
     */
    private Object readResolve() {
        return new MemoizingSupplier(this.delegate);
    }

    @Override
    public final Object get() {
        if (!this.initialized) {
            synchronized (this.lock) {
                if (!this.initialized) {
                    Object object = this.delegate.get();
                    this.value = object;
                    // The flag is set after value is stored; the unlocked fast path depends on
                    // that order.
                    this.initialized = true;
                    return object;
                }
            }
        }

        return this.value;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder2 = new StringBuilder("Suppliers.memoize(");
        Object genericDelegate;

        if (this.initialized) {
            genericDelegate = "<supplier that returned " + this.value + ">";
        } else {
            genericDelegate = this.delegate;
        }

        stringBuilder2.append(genericDelegate);
        stringBuilder2.append(")");

        return stringBuilder2.toString();
    }
}
