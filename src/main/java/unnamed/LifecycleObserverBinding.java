/*
 * Pairs a lifecycle with a listener and registers that listener on it as soon as the binding is
 * constructed.
 */
package unnamed;

public final class LifecycleObserverBinding {
    public LifecycleListener observer;
    public final androidx.lifecycle.a lifecycle;

    public LifecycleObserverBinding(androidx.lifecycle.a target, LifecycleListener observer) {
        this.lifecycle = target;
        this.observer = observer;
        target.a(observer);
    }
}
