package unnamed;

/**
 * Registers the waiting thread on a future's waiter node.
 */
public final class Waiters {
    public static final Waiters DEFAULT = new Waiters();

    public void enqueue(WaiterNode node, Thread thread) {
        node.thread = thread;
    }
}
