/*
 * Runnable whose mode byte picks which method it calls on the i object of the ConnectionHolder
 * held by the host callback: mode 0 calls b, and any other mode calls c.
 */
package unnamed;

public final class ControllerRunnable implements Runnable {
    public final byte mode;
    public final ActionModeCallback host;

    public ControllerRunnable(ActionModeCallback host, byte mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((ConnectionHolder) this.host.i).i.b();
                return;
            default:
                ((ConnectionHolder) this.host.i).i.c();
        }
    }
}
