package unnamed;

import java.lang.ref.WeakReference;

/**
 * Holds a {@link WeakReference} to another object, together with a strong reference to another
 * object.
 */
public final class WeakHolder extends WeakReference {
    /**
     * Held strongly, so the payload stays reachable even after the referent is cleared.
     */
    public final Object payload;

    public WeakHolder(WeakTarget listener, Object payload) {
        super(listener);
        this.payload = payload;
    }
}
