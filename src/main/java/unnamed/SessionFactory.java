package unnamed;

import androidx.media3.common.TrackGroup;
import com.google.common.collect.ImmutableList;

/**
 * Creates a list for an index, a sample table and tracks.
 */
public interface SessionFactory {
    ImmutableList createSession(final int index, final TrackGroup table, final int[] tracks);
}
