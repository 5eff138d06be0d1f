/*
 * Adapts a Kotlin no-argument action to the platform's back-invoked callback, so every back event
 * delivered to this callback runs the action once, on the callback's thread.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A back-invoked callback that runs its action (kind 1).
 */
public final class BackInvokedRunner implements OnBackInvokedCallback {
    public final Function0<Unit> action;
    public final byte kind;

    public BackInvokedRunner(Function0<Unit> action, byte kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onBackInvoked() {
        this.action.invoke();
    }
}
