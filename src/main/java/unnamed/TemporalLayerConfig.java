/*
 * Metadata entry holding a capture frame rate and a temporal layer count, with value equality and
 * hashing over both fields.
 */
package unnamed;

import androidx.media3.common.Metadata;

public final class TemporalLayerConfig implements Metadata.Entry {
	public final float captureFrameRate;
	public final short temporalLayerCount;

	public TemporalLayerConfig(int temporalLayerCount, float captureFrameRate) {
		this.captureFrameRate = captureFrameRate;
		// The count is narrowed to a short, so values outside the short range wrap.
		this.temporalLayerCount = (short) temporalLayerCount;
	}

	@Override
	public final String toString() {
		return "smta: captureFrameRate=" + captureFrameRate + ", svcTemporalLayerCount=" + temporalLayerCount;
	}

	@Override
	public final int hashCode() {
		// Starts from 17*31 = 527 plus the frame rate's hash, multiplies by 31 and adds the count.
		return ((Float.valueOf(captureFrameRate).hashCode() + 527) * 31) + temporalLayerCount;
	}

	@Override
	public final boolean equals(Object other) {
		if (this != other) {
			if (other != null) {
				Class<?> otherClass = other.getClass();
				// Requires exactly this class, then a frame rate equal under == and the same
				// count.
				if (TemporalLayerConfig.class == otherClass) {
					TemporalLayerConfig temporalLayerFormat = (TemporalLayerConfig) other;
					return (captureFrameRate == temporalLayerFormat.captureFrameRate)
							&& temporalLayerCount == temporalLayerFormat.temporalLayerCount;
				}
			}
			return false;
		}
		return true;
	}
}
