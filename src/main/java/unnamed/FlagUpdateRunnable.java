/*
 * Runnable whose behaviour is fixed by its constructor. Built around an AspectRatioFrameLayout, it
 * clears flag when run. Built around a ToggleController with a boolean, it pushes that boolean
 * into the controller's ToggleState and tells the state's listener about a change.
 */
package unnamed;

import androidx.media3.ui.AspectRatioFrameLayout;

public final class FlagUpdateRunnable implements Runnable {
    public final byte kind;
    public final Object target;
    public boolean flag;

    public FlagUpdateRunnable(AspectRatioFrameLayout aspectRatioFrameLayout) {
        this.kind = (byte) 0;
        this.target = aspectRatioFrameLayout;
    }

    public FlagUpdateRunnable(ToggleController toggleController, boolean active) {
        this.kind = (byte) 1;
        this.target = toggleController;
        this.flag = active;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte b = this.kind;
        Object obj = this.target;
        switch (b) {
            case 0:
                this.flag = false;
                return;
            default:
                ToggleController controller = (ToggleController) obj;
                boolean active = this.flag;
                ArrayUtilBase.checkMainThread();
                ToggleState state = (ToggleState) controller.holder;
                boolean wasActive = state.active;
                state.active = active;
                // The old value is read before it is overwritten, so the listener is called only
                // on a real change; running twice with the same value notifies once.
                if (wasActive != active) {
                    ((ToggleListener) state.listener).onActiveChanged(active);
                    return;
                }
                return;
        }
    }
}
