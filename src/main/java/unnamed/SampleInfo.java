/*
 * Mutable holder for one media sample's size, microsecond timestamp, flags, track index and crypto
 * details.
 */
package unnamed;

import android.media.MediaCodec;

public final class SampleInfo {
    public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
    public int flags;
    public long presentationTimeUs;
    public int sampleSize;
    public int trackIndex;
}
