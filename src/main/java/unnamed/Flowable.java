/*
 * Base for push-style sources: subscribe runs subscribeActual and turns any non-null-pointer
 * failure into a NullPointerException after reporting it; the default subscribeActual signals an
 * empty, finished stream.
 */
package unnamed;

public abstract class Flowable {
    /**
     * Read once at class load from the system property; a value below 1, such as 0, is raised to
     * 1, and a missing property gives 128.
     */
    public static final int BUFFER_SIZE = Math.max(
            1, Integer.getInteger("rx2.buffer-size", 128));

    public Flowable() {}

    public final void subscribe(FlowSubscriber subscriber) {
        try {
            subscribeActual(subscriber);
        } catch (NullPointerException npe) {
            throw npe;
        } catch (Throwable ex) {
            // The failure passes through ActionBarLike.throwIfFatal and HttpClient2.reportError
            // before being wrapped, so it is reported even though the caller only sees the
            // wrapper.
            ActionBarLike.throwIfFatal(ex);
            HttpClient2.reportError(ex);
            NullPointerException reported = new NullPointerException(
                    "Actually not, but can't throw other exceptions due to RS");
            reported.initCause(ex);
            throw reported;
        }
    }

    /** By default completes right away without emitting anything. */
    public void subscribeActual(FlowSubscriber subscriber) {
        subscriber.onSubscribe(EmptyDisposable2.INSTANCE);
        subscriber.onComplete();
    }
}
