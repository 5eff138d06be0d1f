/*
 * Holds an int count, starting at zero, beside a reentrant lock.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public final class LockedCounter {
    public final ReentrantLock lock = new ReentrantLock();
    public int count = 0;
}
