/*
 * Passes items downstream but drops any item that MixOrder.areEqual finds equal to the item just
 * before it. tryOnNext handles pushed items and reports whether one was emitted, so onNext can
 * request a replacement for each item that did not get through. poll applies the same filter to
 * items drawn from the queue. lastValue and hasValue hold the comparison state that both paths
 * share.
 */
package unnamed;

public final class DistinctValueSubscriber extends FilteringSubscriberBase implements MediaEvent {
    public Object lastValue;
    public boolean hasValue;

    @Override
    public final void onNext(Object item) {
        // A false result means nothing reached downstream, so one more item is requested to make
        // up for it.
        if (!tryOnNext(item)) {
            upstream.request(1L);
        }
    }

    @Override
    public final boolean tryOnNext(Object item) {
        boolean isDone = done;
        if (isDone) {
            return false;
        } else {
            try {
                if (!hasValue) {
                    hasValue = true;
                    lastValue = item;
                } else {
                    boolean equal = MixOrder.areEqual(lastValue, item);
                    // lastValue is updated even when the item is equal, so each comparison is
                    // against the most recent input.
                    lastValue = item;
                    if (equal) {
                        return false;
                    }
                }
            } catch (Throwable e) {
                // A failing comparison cancels upstream and ends the stream with that error. It
                // returns true so the caller does not request another item.
                ActionBarLike.throwIfFatal(e);
                upstream.cancel();
                onError(e);
                return true;
            }

            downstream.onNext(item);
            return true;
        }
    }

    @Override
    public final int requestFusion(int mode) {
        // Returning 0 declines any fusion mode with the upstream.
        return 0;
    }

    @Override
    public final Object poll() {
        while (true) {
            Object v = queue.poll();
            if (v == null) {
                return null;
            }

            if (!hasValue) {
                hasValue = true;
                lastValue = v;
                return v;
            }

            if (!MixOrder.areEqual(lastValue, v)) {
                lastValue = v;
                return v;
            }

            // Repeated value: drop it and ask for one more
            lastValue = v;
            upstream.request(1L);
        }
    }

    public DistinctValueSubscriber(ItemConsumer downstream) {
        super(downstream);
    }
}
