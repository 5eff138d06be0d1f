/*
 * Stateless value type whose instances all compare equal and share one hash code, taken from
 * HashSource.VALUE; clone gives a shallow copy through Object.clone.
 */
package unnamed;

public final class CopyableValue implements Cloneable {
    @Override
    public final int hashCode() {
        return HashSource.VALUE.hashCode();
    }

    @Override
    public final CopyableValue clone() {
        // Because the class implements Cloneable, Object.clone does not throw here. The catch only
        // forwards to DiagnosticsSupplier.throwUnchecked.
        try {
            return (CopyableValue) super.clone();
        } catch (CloneNotSupportedException e) {
            DiagnosticsSupplier.throwUnchecked(e);
            return null;
        }
    }

    public final boolean isSameType(final Object o) {
        return o instanceof CopyableValue;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof CopyableValue && this.isSameType(o);
    }
}
