/*
 * Adapts each subscriber according to kind before subscribing it to the wrapped source.
 */
package unnamed;

public final class EventMapper extends DelegatingWrapper {

  public final byte kind;

  public EventMapper(EventSource source, byte kind) {
    super(source);
    this.kind = kind;
  }

  @Override
  public final void subscribeActual(EventSubscriber observer) {
    switch (kind) {
      // Kind 0 wraps MediaEvent subscribers in WrappedMediaEvent and all others in
      // DistinctUntilChangedSubscriber, while any other kind uses OtherEvent.
      case 0:
        if (observer instanceof MediaEvent) {
          delegate.subscribe(new WrappedMediaEvent((MediaEvent) observer));
        } else {
          delegate.subscribe(new DistinctUntilChangedSubscriber(observer));
        }
        break;
      default:
        delegate.subscribe(new OtherEvent(observer));
        break;
    }
  }
}
