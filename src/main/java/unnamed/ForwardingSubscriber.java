/*
 * Adapts a subscription to a downstream subscriber. It hands itself to the downstream as its
 * disposable, requests without limit, and relays completion, items and errors unchanged.
 */
package unnamed;

public final class ForwardingSubscriber implements CompletableObserver, Disposable {

    public final Subscriber downstream;

    public Subscription upstream;

    public ForwardingSubscriber(Subscriber downstream) {
        this.downstream = downstream;
    }

    @Override
    public final void onComplete() {
        this.downstream.onComplete();
    }

    @Override
    public final void onNext(Object value) {
        this.downstream.onNext(value);
    }

    @Override
    public final void cancel() {
        // Needs onSubscribe to have run first; until then upstream is null.
        this.upstream.cancel();
        this.upstream = SubscriptionHelper.CANCELLED;
    }

    @Override
    public final void onSubscribe(Subscription subscription) {
        if (SubscriptionHelper.validate(this.upstream, subscription)) {
            this.upstream = subscription;
            this.downstream.onSubscribe(this);
            // The request comes after downstream.onSubscribe, so the downstream is set up before
            // any onNext can arrive.
            subscription.request(Long.MAX_VALUE);
        }
    }

    @Override
    public final void onError(Throwable th) {
        this.downstream.onError(th);
    }
}
