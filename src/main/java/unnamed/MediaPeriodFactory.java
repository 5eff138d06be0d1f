/*
 * Builds a media period from a data reader and duration hint; reset does nothing unless
 * overridden.
 */
package unnamed;

import java.io.IOException;
import androidx.media3.common.DataReader;
import androidx.media3.exoplayer.source.MediaPeriod;

public interface MediaPeriodFactory {

    MediaPeriod createPeriod(DataReader dataReader, long durationHint) throws IOException;

    default void reset() {}
}
