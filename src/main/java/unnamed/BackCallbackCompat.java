/*
 * Adapts the platform predictive-back API for callers that hold the dispatcher and callback as
 * plain objects: an action becomes a callback, which is then registered at a priority and later
 * unregistered on the same dispatcher.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class BackCallbackCompat {
    public static final BackCallbackCompat INSTANCE = new BackCallbackCompat();

    public final OnBackInvokedCallback createBackCallback(Function0<Unit> action) {
        return new BackInvokedRunner(action, (byte) 1);
    }

    /**
     * The casts throw ClassCastException if a caller passes anything but the platform dispatcher
     * and callback types.
     */
    public final void registerCallback(Object dispatcher,
                                       int priority,
                                       Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
    }

    public final void unregisterCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
