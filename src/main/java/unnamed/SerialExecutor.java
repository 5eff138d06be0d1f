/*
 * Runs submitted tasks one after another on a delegate TaskExecutor. Each task is wrapped in
 * TaskRunnable2 and queued, and scheduleNext hands the next queued wrapper to the delegate under
 * the lock.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    public Runnable active;
    public final TaskExecutor delegate;
    public final Object lock = new Object();
    public final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();

    public SerialExecutor(TaskExecutor executor) {
        this.delegate = executor;
    }

    @Override
    public final void execute(Runnable runnable) {
        synchronized (this.lock) {
            this.pendingTasks.add(new TaskRunnable2(this, runnable, (byte) 0));
            // Starts scheduling only when no task is active; otherwise the task waits in the
            // queue.
            if (this.active == null) {
                scheduleNext();
            }
        }
    }

    public final void scheduleNext() {
        synchronized (this.lock) {
            Runnable poll = this.pendingTasks.poll();
            // On an empty queue poll returns null, clearing active so the next execute starts
            // scheduling again.
            this.active = poll;
            if (poll != null) {
                this.delegate.execute(poll);
            }
        }
    }
}
