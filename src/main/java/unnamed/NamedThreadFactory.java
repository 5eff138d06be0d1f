/*
 * Creates threads named prefix-N, with N from the inherited AtomicLong counter, so the first
 * thread is prefix-1. The daemon flag only chooses PriorityTaskThread over plain Thread; every
 * thread then gets the stored priority and is marked daemon.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class NamedThreadFactory extends AtomicLong implements ThreadFactory {
	public final String prefix;

	public final int priority;

	public final boolean daemon;

	public NamedThreadFactory(String prefix) {
		// Priority 5 is Thread.NORM_PRIORITY.
		this(5, prefix, false);
	}

	public NamedThreadFactory(int priority, String prefix, boolean daemon) {
		super();
		this.prefix = prefix;
		this.priority = priority;
		this.daemon = daemon;
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		String name = new StringBuilder(this.prefix).append('-').append(this.incrementAndGet()).toString();

		Thread thread;

		if (this.daemon) {
			thread = new PriorityTaskThread(runnable, name);
		} else {
			thread = new Thread(runnable, name);
		}

		thread.setPriority(this.priority);

		thread.setDaemon(true);

		return thread;
	}

	@Override
	public final String toString() {
		return StringFormat.concat(new StringBuilder().append("RxThreadFactory["), this.prefix, "]");
	}
}
