/*
 * Detaches a back callback from its dispatcher when cancelled: it drops the callback from the
 * dispatcher's list, clears the dispatcher's current callback if it is this one, unregisters
 * itself from the callback, and fires the callback's enabled-change hook.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class BackCallbackCancellable implements Cancellable {
    public final BackCallback callback;
    public final androidx.activity.b dispatcher;

    public BackCallbackCancellable(androidx.activity.b dispatcher, BackCallback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    @Override
    public final void cancel() {
        androidx.activity.b dispatcher = this.dispatcher;
        BackCallback callback = this.callback;
        dispatcher.b.remove(callback);
        if (Checks.areEqual(dispatcher.c, callback)) {
            dispatcher.c = null;
        }
        callback.cancellables.remove(this);
        Function0 onEnabledChanged = callback.onEnabledChanged;
        if (onEnabledChanged != null) {
            onEnabledChanged.invoke();
        }
        // Cleared after the call, so a second cancel finds null and does not fire the hook again.
        callback.onEnabledChanged = null;
    }
}
