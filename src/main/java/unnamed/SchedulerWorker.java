/*
 * Lends one pooled thread worker to a single user and returns it to the pool when disposed. The
 * constructor takes an expired worker from the pool's queue or creates and registers a new one.
 * Tasks run on that worker and are tracked in a composite, so disposal cancels them all. dispose
 * then stamps the worker with a new expiry and offers it back for reuse.
 */
package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SchedulerWorker extends Worker {
    public final CompositeDisposable tasks;
    public final WorkerPool scheduler;
    public final ThreadWorker worker;
    public final AtomicBoolean disposed = new AtomicBoolean();

    public SchedulerWorker(WorkerPool workerPool) {
        this.scheduler = workerPool;
        this.tasks = new CompositeDisposable((byte) 0);
        ThreadWorker threadWorker;
        // Once the pool's worker set is disposed, no thread is created and a shared shutdown
        // worker is used instead.
        if (!workerPool.allWorkers.disposed) {
            // reuse an expired worker from the pool, or create a new one when none is left
            do {
                if (workerPool.expiringQueue.isEmpty()) {
                    threadWorker = new ThreadWorker(workerPool.threadFactory);
                    workerPool.allWorkers.add(threadWorker);
                    break;
                }
                threadWorker = (ThreadWorker) workerPool.expiringQueue.poll();
            } while (threadWorker == null);
        } else {
            threadWorker = NoOpWorker.shutdownWorker;
        }
        this.worker = threadWorker;
    }

    @Override
    public final Disposable schedule(Runnable runnable, TimeUnit timeUnit) {
        // After disposal, new tasks are refused with an empty disposable instead of reaching the
        // worker.
        if (this.tasks.disposed) {
            return EmptyDisposable.INSTANCE;
        }
        // Each task is registered in tasks, so disposing the composite cancels anything still
        // pending.
        return this.worker.scheduleActual(runnable, TimeUnit.NANOSECONDS, this.tasks);
    }

    @Override
    public final void dispose() {
        // compareAndSet lets only the first dispose call cancel the tasks and return the worker,
        // so the worker is never queued twice.
        if (this.disposed.compareAndSet(false, true)) {
            this.tasks.dispose();
            WorkerPool workerPool = this.scheduler;
            workerPool.getClass();
            ThreadWorker threadWorker = this.worker;
            long j = workerPool.keepAliveTime;
            // The expiry is keepAliveTime nanoseconds from now, after which the pool may retire
            // the idle worker.
            threadWorker.expirationTime = System.nanoTime() + j;
            workerPool.expiringQueue.offer(threadWorker);
        }
    }
}
