/*
 * Holds a volatile thread and next link; the no-argument constructor passes itself and the current
 * thread to Waiters.DEFAULT.enqueue, while the int constructor, used for SENTINEL, does nothing.
 */
package unnamed;

public final class WaiterNode {
	public static final WaiterNode SENTINEL = new WaiterNode(0);

	public volatile Thread thread;
	public volatile WaiterNode next;

	public WaiterNode() {
		Thread currentThread = Thread.currentThread();
		Waiters.DEFAULT.enqueue(this, currentThread);
	}

	public WaiterNode(int marker) {
	}
}
