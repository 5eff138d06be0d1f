/*
 * Queues okio timeouts in one static linked list behind a sentinel head, ordered by expiry time
 * and guarded by the class lock. enter inserts a node, and cancel or exit removes it again. The
 * first enter that has a timeout starts a daemon "Okio Watchdog" thread. takeExpired, called with
 * the lock held, waits for the front node's expiry and returns it once due. After 60 idle seconds
 * it returns head, and in every other case it returns null. Each enter must be matched by a cancel
 * or exit before the next enter.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import okio.Timeout;

public class WatchdogTimeout extends Timeout {

  /**
   * A sentinel created together with the watchdog thread; its next is the node that expires
   * soonest.
   */
  public static WatchdogTimeout head;

  /**
   * True from a queuing enter until cancel, and a second enter in that span throws.
   */
  public boolean inQueue;

  public WatchdogTimeout next;

  /**
   * Absolute System.nanoTime value at which this node expires.
   */
  public long timeoutAt;

  /**
   * 60 seconds in nanoseconds, the idle wait after which takeExpired returns head.
   */
  public static final long TIMEOUT_NANOS = 60000000000L;

  public void timedOut() {}

  // Caller must hold the WatchdogTimeout.class lock.
  public static WatchdogTimeout takeExpired() throws InterruptedException {
    WatchdogTimeout node = head.next;

    if (node == null) {
      // With an empty queue it waits up to 60000 ms, and returns head only if the queue is still
      // empty and the full 60 s have passed; an early wake returns null.
      long startNanos = System.nanoTime();
      WatchdogTimeout.class.wait(TIMEOUT_NANOS / 1000000L);
      return (head.next == null && (System.nanoTime() - startNanos) >= TIMEOUT_NANOS) ? head : null;
    }

    long now = System.nanoTime();
    long difference = (node.timeoutAt - now);

    if (difference > 0L) {
      long waitMillis = difference / 1000000L;
      // Waits out the remaining time, split into millis and leftover nanos: a difference of
      // 2500000 gives wait(2, 500000). It then returns null, since the front node may have changed
      // meanwhile.
      WatchdogTimeout.class.wait(waitMillis, (int) (difference - (waitMillis * 1000000L)));
      return null;
    } else {
      // A due node is unlinked from the front and returned to the caller.
      head.next = node.next;
      node.next = null;
      return node;
    }
  }

  public final void enter() {
    if (inQueue) {
      throw new IllegalStateException("Unbalanced enter/exit");
    } else {
      long timeoutNanos = this.timeoutNanos();
      boolean hasDeadline = this.hasDeadline();

      // With no timeout and no deadline nothing is queued and inQueue stays false, so a later
      // cancel returns false at once.
      if (timeoutNanos == 0L && hasDeadline == false) {
        return;
      } else {
        inQueue = true;
        Class<WatchdogTimeout> lock = WatchdogTimeout.class;
        synchronized (lock) {
          if (head == null) {
            head = new WatchdogTimeout();
            Thread thread = new PriorityTaskThread("Okio Watchdog");
            thread.setDaemon(true);
            thread.start();
          }
          long startNanos = System.nanoTime();
          long effectiveTimeout;
          if (timeoutNanos != 0L && hasDeadline) {
            // When both are set the sooner one wins: a 5 s timeout with a deadline 3 s away gives
            // timeoutAt = now + 3 s.
            effectiveTimeout =
                Math.min(timeoutNanos, this.deadlineNanoTime() - startNanos) + startNanos;
            timeoutAt = effectiveTimeout;
          } else if (timeoutNanos != 0L) {
            effectiveTimeout = timeoutNanos + startNanos;
            timeoutAt = effectiveTimeout;
          } else if (hasDeadline) {
            effectiveTimeout = this.deadlineNanoTime();
            timeoutAt = effectiveTimeout;
          } else {
            throw new AssertionError();
          }

          // Insert into the queue, which is sorted by remaining time
          long waitUntil = effectiveTimeout - startNanos;
          WatchdogTimeout current = head;
          WatchdogTimeout next;
          while (true) {
            next = current.next;
            if (next == null) {
              break;
            } else if (waitUntil < next.timeoutAt - startNanos) {
              break;
            }
            current = next;
          }

          this.next = next;
          current.next = this;
          if (current == head) {
            // Notifies only when the node lands at the front, since only then does the watchdog's
            // current wait target change.
            lock.notify();
          }
        }
      }
    }
  }

  public final void exit(boolean raiseIfExpired) throws IOException {
    // Returns normally when the timeout has not fired or when raiseIfExpired is false.
    if (cancel() && raiseIfExpired) {
      throw newTimeoutException(null);
    }
  }

  // Returns true if the timeout already fired and this node was removed from the queue.
  public final boolean cancel() {
    // A node that is not queued returns false without taking the lock.
    if (!inQueue) {
      return false;
    } else {
      inQueue = false;
      Class<WatchdogTimeout> lock = WatchdogTimeout.class;
      synchronized (lock) {
        WatchdogTimeout node;
        for (node = head; node != null; node = node.next) {
          // A node still linked is spliced out and returns false. If the scan ends without finding
          // it, takeExpired has already removed it.
          if (node.next == this) {
            node.next = next;
            next = null;
            return false;
          }
        }

        return true;
      }
    }
  }

  public IOException newTimeoutException(IOException cause) {
    // Chains the cause only when one is given. The method is public and non-final, so a subclass
    // can supply its own exception type.
    InterruptedIOException timeout = new InterruptedIOException("timeout");
    if (cause != null) {
      timeout.initCause(cause);
    }
    return timeout;
  }
}
