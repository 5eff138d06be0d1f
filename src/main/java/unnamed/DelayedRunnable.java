/*
 * Pairs a runnable with a time value; run only delegates, so runnable must be set before it is
 * called.
 */
package unnamed;

public final class DelayedRunnable implements Runnable {
    public Runnable runnable;
    public long time;

    @Override // java.lang.Runnable
    public void run() {
        this.runnable.run();
    }
}
