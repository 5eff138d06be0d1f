/*
 * Submits runnables to a ScheduledExecutorService and tracks each task in a CompositeDisposable,
 * so dispose cancels all pending tasks through that one container. After dispose, or after the
 * executor rejects a task, schedule returns EmptyDisposable.INSTANCE instead of running anything.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ScheduledWorker extends Worker {
    /**
     * volatile, so a dispose on one thread is seen by schedule calls on other threads.
     */
    public volatile boolean shutdown;
    public final CompositeDisposable pendingTasks;
    public final ScheduledExecutorService executor;

    public ScheduledWorker(ScheduledExecutorService scheduledExecutorService) {
        this.executor = scheduledExecutorService;
        this.pendingTasks = new CompositeDisposable((byte) 0);
    }

    @Override // unnamed.Worker
    public final Disposable schedule(Runnable runnable, TimeUnit timeUnit) {
        if (this.shutdown) {
            return EmptyDisposable.INSTANCE;
        }
        // The task is registered in pendingTasks before submission, so it is already tracked by
        // the time it can run.
        ScheduledTask scheduledTask = new ScheduledTask(runnable, this.pendingTasks);
        this.pendingTasks.add(scheduledTask);
        try {
            scheduledTask.setFuture(this.executor.submit((Callable) scheduledTask));
            return scheduledTask;
        } catch (RejectedExecutionException e) {
            // A rejection shuts the whole worker down and reports the error through
            // HttpClient2.onError.
            dispose();
            HttpClient2.onError(e);
            return EmptyDisposable.INSTANCE;
        }
    }

    @Override
    public final void dispose() {
        if (this.shutdown) {
            return;
        }
        this.shutdown = true;
        this.pendingTasks.dispose();
    }
}
