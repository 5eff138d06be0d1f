/*
 * Queue of Runnables kept per thread. forThread looks up or creates a thread's queue in a shared
 * weak-keyed map, and add and both remove methods lock the queue itself so several threads can use
 * it. Each new queue gets a semaphore with no permits.
 */
package unnamed;

import java.util.LinkedList;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

public final class ThreadTaskQueue extends LinkedList {
    /**
     * Weak keys let an entry go once its thread is no longer strongly reachable; every lookup
     * locks the map.
     */
    public static final WeakHashMap queuesByThread = new WeakHashMap();
    public ComponentHub dispatcher;
    public Semaphore signal;

    public static ThreadTaskQueue forThread(Thread thread) {
        WeakHashMap weakHashMap = queuesByThread;
        synchronized (weakHashMap) {
            ThreadTaskQueue threadTaskQueue = (ThreadTaskQueue) weakHashMap.get(thread);
            if (threadTaskQueue != null) {
                return threadTaskQueue;
            }
            threadTaskQueue = new ThreadTaskQueue();
            threadTaskQueue.signal = new Semaphore(0);
            weakHashMap.put(thread, threadTaskQueue);
            return threadTaskQueue;
        }
    }

    public final boolean add(Object obj) {
        boolean add;
        Runnable runnable = (Runnable) obj;
        synchronized (this) {
            add = super.add(runnable);
        }
        return add;
    }

    /**
     * Returns null on an empty queue instead of throwing as LinkedList.remove() does.
     */
    public final Runnable remove() {
        synchronized (this) {
            if (isEmpty()) {
                return null;
            }
            Runnable runnable = (Runnable) super.remove();
            return runnable;
        }
    }

    public final boolean remove(Object obj) {
        boolean remove;
        synchronized (this) {
            remove = super.remove(obj);
        }
        return remove;
    }
}
