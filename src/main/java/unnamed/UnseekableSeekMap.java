/*
 * Seek map that reports itself seekable and maps every requested time to one seek point at byte
 * offset 0, with a duration of Long.MIN_VALUE + 1.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public final class UnseekableSeekMap implements SeekMap {
    @Override // unnamed.SeekMap
    public final boolean isSeekable() {
        return true;
    }

    @Override // unnamed.SeekMap
    public final SeekMap.SeekPoints getSeekPoints(long timeUs) {
        SeekPoint seekPoint = new SeekPoint(timeUs, 0L);
        return new SeekMap.SeekPoints(seekPoint, seekPoint);
    }

    @Override // unnamed.SeekMap
    public final long getDurationUs() {
        return -9223372036854775807L;
    }
}
