/*
 * Defers reporting one TrackChangeEvent until run, reading the owner's playbackSession only at
 * that point, so the report happens on whichever thread executes this Runnable.
 */
package unnamed;

import android.media.metrics.TrackChangeEvent;

/** Reports a {@link TrackChangeEvent} to the owner's playback session. */
public final class TrackChangeReporter implements Runnable {
    public final MetricsSessionListener owner;
    public final TrackChangeEvent event;

    public TrackChangeReporter(MetricsSessionListener owner, TrackChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final void run() {
        owner.playbackSession.reportTrackChangeEvent(event);
    }
}
