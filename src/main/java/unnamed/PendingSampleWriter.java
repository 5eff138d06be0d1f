/*
 * Holds state for a sample being assembled for a media3 TrackOutput. Only pendingTimeUs, the
 * buffered start and end, and isKeyFrame take part in writing; the other flags are just stored.
 */
package unnamed;

import androidx.media3.extractor.TrackOutput;

public final class PendingSampleWriter {
    public final TrackOutput output;
    public long bufferedStart;
    public long bufferedEnd;
    public long pendingTimeUs;
    public int sampleCount;
    public long durationUs;
    public boolean isKeyFrame;
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean isSyncFrame;
    public boolean isPaused;
    public boolean isLooping;
    public boolean isEnabled;

    public PendingSampleWriter(TrackOutput output) {
        this.output = output;
    }

    // Passes the buffered sample, if there is one, on to the track output
    public final void writePendingSample(int offset) {
        // Nothing is written while the time holds the sentinel Long.MIN_VALUE + 1, or while no
        // bytes are buffered.
        if (pendingTimeUs != -9223372036854775807L) {
            long length = bufferedEnd - bufferedStart;
            if (length != 0L) {
                output.sampleMetadata(pendingTimeUs, isKeyFrame ? 1 : 0, (int)length, offset, null);
            }
        }
    }
}
