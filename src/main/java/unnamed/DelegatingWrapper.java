/*
 * Abstract Flowable that keeps another Flowable for subclasses to work through.
 */
package unnamed;

public abstract class DelegatingWrapper extends Flowable {
    public final Flowable delegate;

    public DelegatingWrapper(Flowable delegate) {
        this.delegate = delegate;
    }
}
