/*
 * Maps a seek time to a single byte position and always reports itself seekable. getSeekPoints
 * converts the time through the TimeConverter, then passes the result to SeekMath with the stored
 * start and end offsets, start time and data size.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

public final class ChunkSeekMap implements SeekMap {
  public final TimeConverter index;
  public final long durationUs;
  public final long startOffset;
  public final long endOffset;
  public final long startTimeUs;
  public final long dataSize;

  public ChunkSeekMap(TimeConverter index, long durationUs, long startOffset, long endOffset, long startTimeUs, long dataSize) {
    this.index = index;
    this.durationUs = durationUs;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.startTimeUs = startTimeUs;
    this.dataSize = dataSize;
  }

  @Override
  public final boolean isSeekable() {
    return true;
  }

  @Override
  public final SeekMap.SeekPoints getSeekPoints(long timeUs) {
    long position = this.index.toTargetTime(timeUs);
    long startPosition = this.startTimeUs;
    long endPosition = this.dataSize;
    long positionOffset = SeekMath.calculateBytePosition(position, 0L, this.startOffset, this.endOffset, startPosition, endPosition);
    // Both seek points are the same object, so the player gets one position rather than a
    // bracketing pair. The point carries the requested time, not the converted one.
    SeekPoint point = new SeekPoint(timeUs, positionOffset);
    return new SeekMap.SeekPoints(point, point);
  }

  @Override
  public final long getDurationUs() {
    return this.durationUs;
  }
}
