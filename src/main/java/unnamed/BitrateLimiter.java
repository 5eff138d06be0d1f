package unnamed;

import android.os.SystemClock;

/**
 * A cap on the video bitrate of adaptive loads, set when the network is measured too slow for the
 * chosen stream and in force until expiresAt (SystemClock.elapsedRealtime() ms).
 */
public final class BitrateLimiter {
    public static volatile long maxBitrate;
    public static volatile long expiresAt;

    /**
     * The cap in bit/s while it lasts, else Integer.MAX_VALUE, which caps nothing.
     */
    public static int currentCap() {
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, maxBitrate));
    }
}
