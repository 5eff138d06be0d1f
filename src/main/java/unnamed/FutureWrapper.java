/*
 * Forwards completion, listeners, waiting and toString to a DelegateFuture, while holding its
 * FutureCompleter only through a weak reference. A successful cancel also clears the completer's
 * tag and future and sets its cancellationFuture. That releases the completer's links to this
 * future and tells observers of the cancellation.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FutureWrapper implements ObservableFuture {

	public final WeakReference owner;
	public final DelegateFuture delegate = new DelegateFuture(this);

	@Override
	public final void addListener(Runnable listener, Executor executor) {
		delegate.addListener(listener, executor);
	}

	@Override
	public final boolean cancel(boolean mayInterrupt) {
		// The completer is fetched before cancelling. If it has already been collected, the cancel
		// still goes ahead and only the cleanup is skipped.
		FutureCompleter listenableFuture = (FutureCompleter) owner.get();
		boolean result = delegate.cancel(mayInterrupt);
		if (result && listenableFuture != null) {
			listenableFuture.tag = null;
			listenableFuture.future = null;
			listenableFuture.cancellationFuture.set(null);
		}
		return result;
	}

	@Override
	public final boolean isDone() {
		return delegate.isDone();
	}

	@Override
	public final boolean isCancelled() {
		// Cancellation is judged from the delegate's stored value being a CancelledState.
		return delegate.value instanceof CancelledState;
	}

	@Override
	public final Object get() throws InterruptedException {
		return delegate.get();
	}

	@Override
	public final String toString() {
		return delegate.toString();
	}

	@Override
	public final Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		return delegate.get(timeout, unit);
	}

	public FutureWrapper(FutureCompleter listenableFuture) {
		owner = new WeakReference(listenableFuture);
	}
}
