/*
 * Consumer that takes a string key and runs a QueuedKeyTask for it on the shared executor. It
 * skips null keys, keys already in the known set and keys already in the queued set, and it stops
 * scheduling once the shared cancelled flag is set. The task receives the cancelled flag, the
 * known set, the key and the cache.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class DownloadEnqueuer implements Consumer {
    public final ExecutorService executor;
    public final Map cache;
    public final AtomicBoolean cancelled;
    public final ConcurrentHashMap.KeySetView known;
    public final ConcurrentHashMap.KeySetView queued;

    public DownloadEnqueuer(AtomicBoolean cancelled, ConcurrentHashMap.KeySetView known, ConcurrentHashMap.KeySetView queued, ExecutorService executor, Map cache) {
        this.cancelled = cancelled;
        this.known = known;
        this.queued = queued;
        this.executor = executor;
        this.cache = cache;
    }

    @Override
    public final void accept(Object url) {
        Executor executor = this.executor;
        Map cache = this.cache;

        String st;
        if ((st = (String) url) != null && !this.cancelled.get()) {
            // The known check runs first. add on the concurrent queued set returns false when the
            // key is already present, so a key already queued is not submitted again, even when
            // several threads call accept.
            if (!this.known.contains(st) && this.queued.add(st)) {
                try {
                    executor.execute(new QueuedKeyTask(this.cancelled, this.known, st, cache, (byte) 8));
                } catch (RejectedExecutionException ignored) {
                }
            }

        }
    }
}
