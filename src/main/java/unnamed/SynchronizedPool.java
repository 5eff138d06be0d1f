/*
 * Makes androidx Pools.SimplePool usable from several threads by running acquire and release while
 * holding one shared lock object; capacity and storage stay in the superclass, and releasing null
 * throws before the lock is taken.
 */
package unnamed;

import androidx.core.util.Pools;

public final class SynchronizedPool extends Pools.SimplePool
{
    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize)
    {
        super(maxPoolSize);
    }

    @Override
    public final Object acquire()
    {
        Object monitor = lock;
        synchronized (monitor)
        {
            return super.acquire();
        }
    }

    @Override
    public final boolean release(Object instance)
    {
        // Fails fast on a null instance.
        instance.getClass();
        Object monitor = lock;
        synchronized (monitor)
        {
            boolean released = super.release(instance);
            return released;
        }
    }
}
