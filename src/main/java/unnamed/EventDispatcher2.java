/*
 * Sends media events through an EventHost. post queues a PostTask carrying this dispatcher and the
 * event on the host's handler. dispatchTo hands the event straight to the listener registered
 * under key, or drops it when none is registered.
 */
package unnamed;

public final class EventDispatcher2 implements EventSink {
    public Object host;
    public Object key;
    public Object owner;
    public boolean pending;
    public Object listener;
    public Object payload;

    public final void dispatchTo(MediaEvent2 event) {
        EventListener deliver = ((EventHost) host).listeners.get((EventKey) key);
        if (deliver == null) return;
        deliver.deliver(event);
    }

    @Override
    public final void post(MediaEvent2 event) {
        ((EventHost) host).handler.post(new PostTask((byte) 10, this, event, false));
    }
}
