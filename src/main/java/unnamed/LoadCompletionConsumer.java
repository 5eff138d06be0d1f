/*
 * Holds one load-completion event and, when applied to a listener, reports it through
 * onLoadCompleted. The window index and media period id are read from the dispatcher at delivery
 * time, while format, sink and flags are fixed at construction.
 */
package unnamed;

public final class LoadCompletionConsumer implements Consumer2 {

	public final ImportSource format;
	public final MediaLoadInfo sink;
	public final EventDispatcher request;
	public final int flags;

	public LoadCompletionConsumer(EventDispatcher request, ImportSource format, MediaLoadInfo sink, int flags) {
		this.request = request;
		this.format = format;
		this.sink = sink;
		this.flags = flags;
	}

	@Override
	public final void accept(Object listener) {
		MediaSourceEventListener eventListener = (MediaSourceEventListener) listener;
		EventDispatcher dispatcher = this.request;
		eventListener.onLoadCompleted(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.format, this.sink, this.flags);
	}
}
