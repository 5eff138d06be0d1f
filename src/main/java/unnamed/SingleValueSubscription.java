/*
 * Delivers one stored value, using the inherited int as state: 0 before delivery, 1 once delivered
 * or cleared, 2 after cancel. request emits through compareAndSet(0, 1), so only the first valid
 * request in state 0 emits, and onComplete follows unless cancel ran during onSuccess; poll hands
 * the same value out once to a fused consumer.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class SingleValueSubscription extends AtomicInteger implements FusedQueue {
	public final CompletableObserver source;

	public final Object value;

	public SingleValueSubscription(CompletableObserver source, Object value) {
		super();
		this.source = source;
		this.value = value;
	}

	@Override
	public final void request(long count) {
		if (SubscriptionHelper.validate(count) && this.compareAndSet(0, 1)) {
			Object obj = this.value;

			CompletableObserver s = this.source;

			s.onSuccess((Object) obj);

			if (this.get() != 2) {
				s.onComplete();
			}
		}
	}

	@Override
	public final void cancel() {
		this.lazySet(2);
	}

	@Override
	public final void clear() {
		this.lazySet(1);
	}

	@Override
	public final int requestFusion(int mode) {
		return 1;
	}

	@Override
	public final boolean isEmpty() {
		return this.get() != 0;
	}

	@Override
	public final boolean offer(Object item) {
		throw new UnsupportedOperationException("Should not be called!");
	}

	@Override
	public final Object poll() {
		if (this.get() == 0) {
			this.lazySet(1);

			return this.value;
		} else {
			return null;
		}
	}
}
