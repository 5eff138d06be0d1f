/*
 * Describes a stream whose bytes map linearly to time at a fixed bitrate, so duration and seek
 * positions come from arithmetic rather than an index. The constructor derives the data size and
 * duration from the start and end offsets once, and all queries read those final fields.
 * getSeekPoints turns a time into a block-aligned byte offset, clamps it to the data, and may add
 * the next block as a second point.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public class ConstantBitrateSeekMap implements SeekMap {
    public final int bitrate;
    public final int blockAlign;
    public final long dataEnd;
    public final long dataSize;
    public final long dataStart;
    public final long durationUs;
    public final boolean allowsSeek;
    public final boolean isLive;

    public ConstantBitrateSeekMap(long j, long j2, int i, int i2, boolean z, boolean z2) {
        this.dataEnd = j;
        this.dataStart = j2;
        // A block alignment of -1 is treated as 1, so offsets are rounded to single bytes and the
        // later division by blockAlign never divides by -1.
        this.blockAlign = i2 == -1 ? 1 : i2;
        this.bitrate = i;
        this.allowsSeek = z;
        this.isLive = z2;
        // An end offset of -1 means the length is unknown, so the size stays -1 and the duration
        // gets a fixed sentinel instead of a computed value.
        if (j == -1) {
            this.dataSize = -1L;
            this.durationUs = -9223372036854775807L;
        } else {
            long j3 = j - j2;
            this.dataSize = j3;
            // bitrate is in bits per second and must be nonzero here. For example, 16000 bytes at
            // 128000 gives 16000*8000000/128000 = 1000000 us.
            this.durationUs = (Math.max(0L, j3) * 8000000) / i;
        }
    }

    @Override // unnamed.SeekMap
    public long getDurationUs() {
        return this.durationUs;
    }

    public final boolean isLive() {
        return this.isLive;
    }

    @Override // unnamed.SeekMap
    public final boolean isSeekable() {
        // A stream of unknown length is still seekable when allowsSeek is set.
        return this.dataSize != -1 || this.allowsSeek;
    }

    @Override // unnamed.SeekMap
    public SeekMap.SeekPoints getSeekPoints(long j) {
        long j2 = this.dataSize;
        long j3 = this.dataStart;
        // With no known size and no seeking allowed, every request maps to the data start at time
        // 0.
        if (j2 == -1 && !this.allowsSeek) {
            SeekPoint seekPoint = new SeekPoint(0L, j3);
            return new SeekMap.SeekPoints(seekPoint, seekPoint);
        }
        int i = this.bitrate;
        // Time to bytes, rounded down to a whole block. For example, 1000000 us at 128000 with
        // blockAlign 4 gives 16000/4*4 = 16000.
        long j4 = ((j * i) / 8000000) / this.blockAlign;
        int i2 = this.blockAlign;
        long j5 = j4 * i2;
        if (j2 != -1) {
            // Clamps to the start of the last whole block. With dataSize 1000 and blockAlign 4 the
            // 16000 above becomes 996, and dataStart 100 then gives offset 1096 at 62250 us.
            j5 = Math.min(j5, j2 - i2);
        }
        long max = j3 + Math.max(j5, 0L);
        long max2 = (Math.max(0L, max - j3) * 8000000) / i;
        SeekPoint seekPoint2 = new SeekPoint(max2, max);
        // When the aligned point falls before the requested time, the following block is offered
        // as the upper point if it starts before dataEnd. In the example, 1096+4 = 1100 is not
        // below an end of 1100, so one point is returned.
        if (this.dataSize != -1 && max2 < j) {
            long j6 = this.blockAlign + max;
            if (j6 < this.dataEnd) {
                return new SeekMap.SeekPoints(seekPoint2, new SeekPoint((Math.max(0L, j6 - j3) * 8000000) / i, j6));
            }
        }
        return new SeekMap.SeekPoints(seekPoint2, seekPoint2);
    }
}
