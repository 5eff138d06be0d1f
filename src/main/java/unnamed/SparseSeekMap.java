/*
 * Seek map built on per-track sync sample tables held in two SparseArrays keyed by track ID. One
 * array holds times in microseconds and the other byte offsets at matching indexes. It always
 * reports itself seekable and answers a seek time with the latest sync sample at or before that
 * time.
 */
package unnamed;

import android.util.SparseArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public final class SparseSeekMap implements SeekMap {
   public final long durationUs;
   public final long fallbackOffset;
   public final SparseArray syncSampleOffsets;
   public final SparseArray syncSampleTimesUs;
   public final int trackId;

   public SparseSeekMap(SparseArray syncSampleTimesUs, SparseArray syncSampleOffsets, long durationUs, long fallbackOffset, int trackId) {
      this.syncSampleTimesUs = syncSampleTimesUs;
      this.syncSampleOffsets = syncSampleOffsets;
      this.durationUs = durationUs;
      this.fallbackOffset = fallbackOffset;
      this.trackId = trackId;
   }

   public final boolean isSeekable() {
      return true;
   }

   public final SeekMap.SeekPoints getSeekPoints(long timeUs) {
      SparseArray times = this.syncSampleTimesUs;
      int trackId = this.trackId;
      long[] trackTimes = (long[])times.get(trackId);
      SparseArray offsets = this.syncSampleOffsets;
      long[] trackOffsets = (long[])offsets.get(trackId);
      long[] sampleTimes;
      long[] sampleOffsets;
      // Uses the configured track's arrays when both exist; otherwise it falls back to the arrays
      // stored first in each SparseArray.
      if (trackTimes != null && trackOffsets != null) {
         sampleTimes = trackTimes;
         sampleOffsets = trackOffsets;
      } else {
         sampleTimes = (long[])times.get(trackId);
         sampleOffsets = (long[])offsets.get(trackId);
         if (sampleTimes == null || sampleOffsets == null) {
            sampleTimes = (long[])times.valueAt(0);
            sampleOffsets = (long[])offsets.valueAt(0);
         }
      }

      // An empty table, or a time before the first sync sample, maps to time 0 at fallbackOffset.
      if (sampleTimes.length != 0 && timeUs >= sampleTimes[0]) {
         // Floor search: with times [0, 2000000, 4000000] and timeUs 3000000 the index is 1,
         // giving the point (2000000, offsets[1]), while an exact 4000000 gives index 2.
         int index = Util.binarySearchFloor(sampleTimes, timeUs, true, true);
         SeekPoint point = new SeekPoint(sampleTimes[index], sampleOffsets[index]);
         // Both seek points are the same sync sample, so only one candidate is offered.
         return new SeekMap.SeekPoints(point, point);
      } else {
         SeekPoint start = new SeekPoint(0L, this.fallbackOffset);
         return new SeekMap.SeekPoints(start, start);
      }
   }

   public final long getDurationUs() {
      return this.durationUs;
   }
}
