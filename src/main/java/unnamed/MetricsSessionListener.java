package unnamed;

import android.media.metrics.PlaybackSession;

/**
 * Holds the platform playback session that the playback and track-change reports go to.
 */
public final class MetricsSessionListener {
    public PlaybackSession playbackSession;
}
