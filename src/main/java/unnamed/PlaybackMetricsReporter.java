/*
 * Runnable that passes one PlaybackMetrics object to the owner's playbackSession through
 * reportPlaybackMetrics when run, so the report can be posted to a thread or handler.
 */
package unnamed;

import android.media.metrics.PlaybackMetrics;

public final class PlaybackMetricsReporter implements Runnable {
    public final MetricsSessionListener owner;
    public final PlaybackMetrics metrics;

    public PlaybackMetricsReporter(MetricsSessionListener owner, PlaybackMetrics metrics) {
        this.owner = owner;
        this.metrics = metrics;
    }

    @Override
    public final void run() {
        this.owner.playbackSession.reportPlaybackMetrics(this.metrics);
    }
}
