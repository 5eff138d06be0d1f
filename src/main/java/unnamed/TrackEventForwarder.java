/*
 * Relays media-source events to listeners registered on a BaseMediaSource, tagged with a window
 * index and period id. Each handler first calls updateDispatchers to translate the window and
 * period through the media source, and drops the event when the period cannot be resolved. It then
 * rebuilds the dispatchers only if the target changed, converts the start and end times with
 * adjustMediaTimes, and dispatches through the primary dispatcher.
 */
package unnamed;

import java.io.IOException;
import java.util.Objects;

public final class TrackEventForwarder implements MediaSourceEventListener, EventListenerSource {
    public final BaseMediaSource mediaSource;
    public EventDispatcher primaryDispatcher;
    public EventDispatcher secondaryDispatcher;
    public final Integer windowIndex;

    public TrackEventForwarder(BaseMediaSource mediaSource, Integer num) {
        this.mediaSource = mediaSource;
        EventDispatcher eventDispatcher = mediaSource.primaryEvents;
        // Both dispatchers start at window 0 with no period and are replaced on the first event
        // that needs a different target.
        this.primaryDispatcher = new EventDispatcher(eventDispatcher.listeners, 0, null);
        EventDispatcher eventDispatcher2 = mediaSource.secondaryEvents;
        this.secondaryDispatcher = new EventDispatcher(eventDispatcher2.listeners, 0, null);
        this.windowIndex = num;
    }

    /**
     * Returns false only when a non-null period id resolves to null, which tells the caller to
     * drop the event. A null period id is allowed and sets the dispatchers' period to null.
     */
    public final boolean updateDispatchers(int i, MediaPeriodId mediaPeriodId) {
        MediaPeriodId mediaPeriodId2 = null;
        if (mediaPeriodId != null && (mediaPeriodId2 = this.mediaSource.resolvePeriodId(this.windowIndex, mediaPeriodId)) == null) {
            return false;
        }
        int resolveWindowIndex = this.mediaSource.resolveWindowIndex(this.windowIndex, i);
        EventDispatcher eventDispatcher = this.primaryDispatcher;
        // The dispatcher is rebuilt, rather than changed in place, only when the window or period
        // differs, so repeated events for the same period reuse one object.
        if (eventDispatcher.windowIndex != resolveWindowIndex || !Objects.equals(eventDispatcher.mediaPeriodId, mediaPeriodId2)) {
            this.primaryDispatcher = new EventDispatcher(this.mediaSource.primaryEvents.listeners, resolveWindowIndex, mediaPeriodId2);
        }
        // The secondary dispatcher is kept in step with the same target, although the handlers
        // here dispatch only through the primary one.
        EventDispatcher eventDispatcher2 = this.secondaryDispatcher;
        if (eventDispatcher2.windowIndex != resolveWindowIndex || !Objects.equals(eventDispatcher2.mediaPeriodId, mediaPeriodId2)) {
            this.secondaryDispatcher = new EventDispatcher(this.mediaSource.secondaryEvents.listeners, resolveWindowIndex, mediaPeriodId2);
        }
        return true;
    }

    /**
     * Maps both times through the media source. If neither changes, the same options object is
     * returned and nothing is allocated; otherwise a copy is made with every other field carried
     * over.
     */
    public final ImportOptions adjustMediaTimes(ImportOptions importOptions, MediaPeriodId mediaPeriodId) {
        long j = importOptions.startTimeMs;
        long resolveTime = this.mediaSource.resolveTime(this.windowIndex, j);
        long j2 = importOptions.endTimeMs;
        long resolveTime2 = this.mediaSource.resolveTime(this.windowIndex, j2);
        return (resolveTime == j && resolveTime2 == j2) ? importOptions : new ImportOptions(importOptions.dataType, importOptions.trackType, importOptions.trackFormat, importOptions.selectionReason, importOptions.selectionData, resolveTime, resolveTime2);
    }

    @Override // unnamed.MediaSourceEventListener
    public final void onDownstreamFormatChanged(int i, MediaPeriodId mediaPeriodId, ImportOptions importOptions) {
        if (updateDispatchers(i, mediaPeriodId)) {
            EventDispatcher eventDispatcher = this.primaryDispatcher;
            // requireNonNull throws here if the event arrived with a null period id, since the
            // dispatcher's period is then null.
            eventDispatcher.dispatch(new DownstreamFormatChangedEvent(eventDispatcher, Objects.requireNonNull(eventDispatcher.mediaPeriodId), adjustMediaTimes(importOptions, mediaPeriodId), (byte) 2));
        }
    }

    @Override // unnamed.MediaSourceEventListener
    public final void onLoadCanceled(int i, MediaPeriodId mediaPeriodId, ImportSource importSource, ImportOptions importOptions) {
        if (updateDispatchers(i, mediaPeriodId)) {
            EventDispatcher eventDispatcher = this.primaryDispatcher;
            // Code 0 selects the cancelled variant of the shared load-event runnable.
            eventDispatcher.dispatch(new LoadEventRunnable(eventDispatcher, importSource, adjustMediaTimes(importOptions, mediaPeriodId), (byte) 0));
        }
    }

    @Override // unnamed.MediaSourceEventListener
    public final void onLoadCompleted(int i, MediaPeriodId mediaPeriodId, ImportSource importSource, ImportOptions importOptions, int i2) {
        if (updateDispatchers(i, mediaPeriodId)) {
            EventDispatcher eventDispatcher = this.primaryDispatcher;
            // The extra int from the caller is passed through unchanged with the completion.
            eventDispatcher.dispatch(new LoadCompletionConsumer(eventDispatcher, importSource, adjustMediaTimes(importOptions, mediaPeriodId), i2));
        }
    }

    @Override // unnamed.MediaSourceEventListener
    public final void onLoadError(int i, MediaPeriodId mediaPeriodId, ImportSource importSource, ImportOptions importOptions, IOException iOException, boolean z) {
        if (updateDispatchers(i, mediaPeriodId)) {
            EventDispatcher eventDispatcher = this.primaryDispatcher;
            // The exception and its flag are forwarded to listeners as they are.
            eventDispatcher.dispatch(new LoadErrorEvent(eventDispatcher, importSource, adjustMediaTimes(importOptions, mediaPeriodId), iOException, z));
        }
    }

    @Override // unnamed.MediaSourceEventListener
    public final void onLoadStarted(int i, MediaPeriodId mediaPeriodId, ImportSource importSource, ImportOptions importOptions) {
        if (updateDispatchers(i, mediaPeriodId)) {
            EventDispatcher eventDispatcher = this.primaryDispatcher;
            // Code 1 selects the started variant, which shares the runnable type used for
            // cancellation.
            eventDispatcher.dispatch(new LoadEventRunnable(eventDispatcher, importSource, adjustMediaTimes(importOptions, mediaPeriodId), (byte) 1));
        }
    }

    @Override // unnamed.MediaSourceEventListener
    public final void onUpstreamDiscarded(int i, MediaPeriodId mediaPeriodId, ImportOptions importOptions) {
        if (updateDispatchers(i, mediaPeriodId)) {
            EventDispatcher eventDispatcher = this.primaryDispatcher;
            // The upstream-discard event travels as a CodecInitTask with code 10.
            eventDispatcher.dispatch(new CodecInitTask(eventDispatcher, adjustMediaTimes(importOptions, mediaPeriodId), (byte) 10));
        }
    }
}
