package unnamed;

import java.io.IOException;

/**
 * Creates media periods. reset is optional, and its default does nothing.
 */
public interface MediaPeriodFactory {

    MediaPeriod createPeriod(DataReader dataReader, long durationHint) throws IOException;

    default void reset() {}
}
