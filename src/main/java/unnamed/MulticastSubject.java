/*
 * Multicast subject that keeps its subscribers in an immutable array held by an AtomicReference.
 * It replaces the whole array with compare-and-set on every add or remove. Emissions read one
 * snapshot of the array and skip entries whose get() is true. Termination swaps in the TERMINATED
 * sentinel with getAndSet, so each current subscriber receives the terminal event once. Later
 * subscribers read terminalError to choose between onError and completion.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subject that forwards each event to the subscribers present at that time.
 * Subscribers that arrive after termination receive only the terminal event.
 */
public final class MulticastSubject extends AbstractBinding {
	/**
	 * Both sentinels are empty arrays, so they are told apart only by identity. That is why the
	 * code compares them with ==.
	 */
	public static final MulticastSubscription[] TERMINATED = new MulticastSubscription[0];
	public static final MulticastSubscription[] EMPTY = new MulticastSubscription[0];

	public final AtomicReference subscribers;
	/**
	 * Written before the swap to TERMINATED, so a subscriber that sees TERMINATED also sees the
	 * error.
	 */
	public Throwable terminalError;

	public MulticastSubject() {
		subscribers = new AtomicReference(EMPTY);
	}

	@Override
	public final void subscribeActual(aa1 t) {
		MulticastSubscription ms = new MulticastSubscription(t, this);
		t.d(ms);

		for (; ; ) {
			MulticastSubscription[] a = (MulticastSubscription[]) subscribers.get();
			if (a == TERMINATED) {
				Throwable ex = terminalError;
				if (ex != null) {
					t.onError(ex);
				} else {
					t.a();
				}
				return;
			}

			int n = a.length;
			MulticastSubscription[] b = new MulticastSubscription[n + 1];
			System.arraycopy(a, 0, b, 0, n);
			b[n] = ms;

			// A failed compare-and-set means another thread changed the array, so the loop retries
			// with a fresh snapshot.
			if (subscribers.compareAndSet(a, b)) {
				// A subscription whose get() turned true while it was being added is taken out
				// again.
				if (ms.get()) {
					removeSubscriber(ms);
				}
				return;
			}
		}
	}

	public final void removeSubscriber(MulticastSubscription ms) {
		for (; ; ) {
			MulticastSubscription[] a = (MulticastSubscription[]) subscribers.get();
			// A subscription that was never added, or whose subject has already terminated, has
			// nothing to remove.
			if (a == TERMINATED || a == EMPTY) {
				return;
			}

			int n = a.length;
			int j = -1;

			// locate the index of the ms
			for (int i = 0; i < n; i++) {
				if (a[i] == ms) {
					j = i;
					break;
				}
			}

			if (j < 0) {
				return;
			}

			MulticastSubscription[] b;

			// copy without the given subscription
			if (n == 1) {
				b = EMPTY;
			} else {
				b = new MulticastSubscription[n - 1];
				System.arraycopy(a, 0, b, 0, j);
				System.arraycopy(a, j + 1, b, j, n - j - 1);
			}

			if (subscribers.compareAndSet(a, b)) {
				return;
			}
		}
	}

	@Override
	public final void d(q10 s) {
		// Once terminated, the incoming s is handed its c() call straight away.
		if (subscribers.get() == TERMINATED) {
			s.c();
		}
	}

	@Override
	public final void b(Object t) {
		MixOrder.requireNonNull("onNext called with null. Null values are generally not allowed in 2.x operators and sources.", t);
		MulticastSubscription[] subs = (MulticastSubscription[]) subscribers.get();
		for (MulticastSubscription ms : subs) {
			if (!ms.get()) {
				ms.downstream.b(t);
			}
		}
	}

	@Override
	public final void onError(Throwable t) {
		MixOrder.requireNonNull("onError called with null. Null values are generally not allowed in 2.x operators and sources.", t);

		// A second onError goes to the global error reporter and does not reach any subscriber.
		if (subscribers.get() == TERMINATED) {
			HttpClient2.reportError(t);
			return;
		}
		terminalError = t;

		// Subscribers whose get() is true still have the error reported globally rather than
		// dropped.
		for (MulticastSubscription ms : (MulticastSubscription[]) subscribers.getAndSet(TERMINATED)) {
			if (ms.get()) {
				HttpClient2.reportError(t);
			} else {
				ms.downstream.onError(t);
			}
		}
	}

	@Override
	public final void a() {
		// Completion after termination is ignored silently, with no global report.
		if (subscribers.get() == TERMINATED) {
			return;
		}

		for (MulticastSubscription ms : (MulticastSubscription[]) subscribers.getAndSet(TERMINATED)) {
			if (!ms.get()) {
				ms.downstream.a();
			}
		}
	}
}
