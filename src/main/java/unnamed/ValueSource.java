/*
 * Supplies a value together with the media Timeline it came from.
 */
package unnamed;

import androidx.media3.common.Timeline;

public interface ValueSource {
    Object getValue();

    Timeline source();
}
