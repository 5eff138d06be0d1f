/*
 * Collects listeners and turns each event into a task that notifies a snapshot of them, then runs
 * queued tasks in FIFO order on the owning thread. enqueueEvent adds tasks to pending, and drain
 * moves them to running and executes them. post adds listener entries under the lock until
 * release, which flags every entry, delivers any pending results through the callback and empties
 * the set.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ThreadedEventQueue {
  public final HandlerPoster handler;
  public final CopyOnWriteArraySet listeners;
  public final Thread thread;
  public final Object lock;
  public final ArrayDeque running;
  public final ArrayDeque pending;
  public final Callback2 callback;
  public final boolean checkThread;
  public boolean released;

  public ThreadedEventQueue(Thread thread) {
    this(new CopyOnWriteArraySet(), null, thread, null, null, true);
  }

  public ThreadedEventQueue(CopyOnWriteArraySet listeners,
                     Looper looper, Thread thread, HandlerFactory factory, Callback2 callback, boolean checkThread) {
    this.thread = thread;
    this.listeners = listeners;
    this.callback = callback;
    lock = new Object();
    running = new ArrayDeque<>();
    pending = new ArrayDeque<>();
    // The handler is built only when looper, factory and callback are all non-null; otherwise it
    // stays null.
    if (looper != null && factory != null && callback != null)
      handler = factory.create(looper, new FlushCallback(this, (byte) 0));
    else
      handler = null;
    this.checkThread = checkThread;
  }

  public final void post(Object listener) {
    Objects.requireNonNull(listener);
    synchronized (lock) {
      if (!released)
        listeners.add(new ListenerEntry(listener));
    }
  }

  public final void drain() {
    if (checkThread)
      Assert.isTrue(Thread.currentThread() == thread);
    if (!pending.isEmpty()) {
      if (callback != null) {
        // Put a flush message at the front of the handler's queue unless one is already waiting.
        Handler target = handler.handler;
        if (!target.hasMessages(1)) {
          PooledMessage pooled = handler.obtainMessage(1);
          Message message = pooled.message;
          target.sendMessageAtFrontOfQueue(message);
          pooled.recycle();
        }
      }
      // An empty running deque before appending means no outer drain is already looping on this
      // thread.
      boolean drained = running.isEmpty();
      running.addAll(pending);
      pending.clear();
      // Only the outermost call runs the queue; nested calls just append to it.
      if (drained) {
        // Each task is peeked, run, then removed, so it stays at the head while running; a drain
        // started inside it sees a non-empty deque and only appends.
        while (!running.isEmpty()) {
          ((Runnable) running.peekFirst()).run();
          running.removeFirst();
        }
      }
    }
  }

  public final void enqueueEvent(int event, Callback listener) {
    if (checkThread)
      Assert.isTrue(Thread.currentThread() == thread);
    // Snapshotting the set means later post or release calls don't change which listeners this
    // task notifies.
    CopyOnWriteArraySet src = new CopyOnWriteArraySet<>(listeners);
    UiActionTask task = new UiActionTask(src, event, listener, (byte) 2);
    pending.add(task);
  }

  public final void release() {
    if (checkThread)
      Assert.isTrue(Thread.currentThread() == thread);
    // post checks released under the same lock, so no entry is added once this is set.
    synchronized (lock) {
      released = true;
    }
    for (ListenerEntry entry : (CopyOnWriteArraySet<ListenerEntry>) listeners) {
      Callback2 callback = this.callback;
      entry.released = true;
      if (callback != null && entry.pending) {
        // The flag is cleared before calling back, so each entry's result is delivered once.
        entry.pending = false;
        callback.onResult(entry.listener, entry.resultBuilder.build());
      }
    }
    listeners.clear();
  }

  public final void submit(int event, Callback listener) {
    // Called from inside a running task, the new task is appended and run by the outer loop.
    enqueueEvent(event, listener);
    drain();
  }
}
