/*
 * Thread whose run behaviour depends on the constructor that made it. A name alone starts a loop
 * that fires expired WatchdogTimeouts. A bare runnable runs at lowered priority, and a runnable
 * with a name runs normally.
 */
package unnamed;

public final class PriorityTaskThread extends Thread {
    public final byte mode;

    public PriorityTaskThread(String name) {
        super(name);
        mode = 0;
    }

    public PriorityTaskThread(Runnable runnable) {
        super(runnable);
        mode = 1;
    }

    public PriorityTaskThread(Runnable r, String name) {
        super(r, name);
        mode = 2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                for (;;) {
                    try {
                        WatchdogTimeout timeout;
                        synchronized (WatchdogTimeout.class) {
                            // takeExpired is called while holding the class lock, and a null
                            // result simply retries. Getting head itself back clears head and ends
                            // the thread.
                            timeout = WatchdogTimeout.takeExpired();
                            if (timeout == null) {
                                continue;
                            }

                            if (timeout == WatchdogTimeout.head) {
                                WatchdogTimeout.head = null;
                                return;
                            }
                        }

                        // timedOut is called after the synchronized block, so the class lock is
                        // not held while it runs.
                        timeout.timedOut();
                    } catch (InterruptedException e) {}
                }
            case 1:
                // Priority 9 is just above background (10) and below the default (0), so this task
                // gives way to normal threads.
                android.os.Process.setThreadPriority(9);
                super.run();
                break;
            default:
                super.run();
        }

    }
}
