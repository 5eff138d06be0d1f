package unnamed;

/**
 * Sets the waiting thread of a future's waiter node.
 */
public final class FutureSupport {
    public static final FutureSupport atomicHelper = new FutureSupport();

    public void putThread(ThreadNode node, Thread thread) {
        node.owner = thread;
    }
}
