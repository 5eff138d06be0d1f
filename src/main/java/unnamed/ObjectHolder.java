/*
 * Holds one value and returns it from both get and getValue; release does nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ObjectHolder implements Releasable, Provider {

    public final Object value;

    public static ObjectHolder sharedInstance;

    /**
     * Every kind gets a fresh placeholder Object. Kind 4 also builds a main-looper Handler whose
     * callback refers back to this holder.
     */
    public ObjectHolder(byte kind) {
        switch (kind) {
            case 4:
                this.value = new Object();
                new Handler(Looper.getMainLooper(), new LooperCallback(this, (byte) 1));
                break;
            default:
                this.value = new Object();
        }
    }

    public ObjectHolder(Object value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public void release() {
        // Nothing to release.
    }
}
