/*
 * Seek tolerances in microseconds before and after a target, two shared presets, and the rule that
 * turns a target and two sync points into the position to seek to. Both tolerances must be
 * non-negative. resolveSeekPositionUs builds a window clamped to the long range and prefers
 * whichever sync point inside it lies nearest the target.
 */
package unnamed;

import androidx.media3.common.util.Assertions;
import com.google.common.math.LongMath;

public final class SeekParameters {
    /**
     * EXACT allows no distance on either side; PREVIOUS_SYNC allows any distance before the target
     * and none after.
     */
    public static final SeekParameters EXACT;
    public static final SeekParameters PREVIOUS_SYNC;
    public final long toleranceBeforeUs;
    public final long toleranceAfterUs;

    static {
        SeekParameters seekParameters = new SeekParameters(0L, 0L);
        new SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE);
        PREVIOUS_SYNC = new SeekParameters(Long.MAX_VALUE, 0L);
        new SeekParameters(0L, Long.MAX_VALUE);
        EXACT = seekParameters;
    }

    public SeekParameters(long toleranceBeforeUs, long toleranceAfterUs) {
        Assertions.checkArgument(toleranceBeforeUs >= 0);
        Assertions.checkArgument(toleranceAfterUs >= 0);
        this.toleranceBeforeUs = toleranceBeforeUs;
        this.toleranceAfterUs = toleranceAfterUs;
    }

    /**
     * Zero tolerances return the target as is. Otherwise, with target 1000, 500 on each side and
     * syncs 700 and 1200, both lie in [500, 1500] and 1200 is closer, so it wins; ties go to the
     * first sync, and when neither fits, the window's lower end is returned.
     */
    public final long resolveSeekPositionUs(long positionUs, long firstSyncUs, long secondSyncUs) {
        long toleranceBeforeUs = this.toleranceBeforeUs;
        long toleranceAfterUs = this.toleranceAfterUs;
        if (toleranceBeforeUs == 0 && toleranceAfterUs == 0) {
            return positionUs;
        }
        long difference = positionUs - toleranceBeforeUs;
        // Saturating subtraction of the tolerance from the position.
        long minPositionUs = (((toleranceBeforeUs ^ positionUs) >= 0) | ((positionUs ^ difference) >= 0))
                ? difference
                : Long.MAX_VALUE + ((difference >>> 63) ^ 1);
        // A result pinned at either end of the long range is forced to Long.MIN_VALUE: a target of
        // -10 with unbounded tolerance before gives Long.MIN_VALUE.
        if ((minPositionUs == Long.MIN_VALUE && difference != Long.MIN_VALUE) || (minPositionUs == Long.MAX_VALUE && difference != Long.MAX_VALUE)) {
            minPositionUs = Long.MIN_VALUE;
        }
        long maxPositionUs = LongMath.saturatedAdd(positionUs, toleranceAfterUs);
        boolean firstSyncInRange = minPositionUs <= firstSyncUs && firstSyncUs <= maxPositionUs;
        boolean secondSyncInRange = minPositionUs <= secondSyncUs && secondSyncUs <= maxPositionUs;
        return (firstSyncInRange && secondSyncInRange) ? Math.abs(firstSyncUs - positionUs) <= Math.abs(secondSyncUs - positionUs) ? firstSyncUs : secondSyncUs : firstSyncInRange ? firstSyncUs : secondSyncInRange ? secondSyncUs : minPositionUs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SeekParameters.class != obj.getClass()) {
            return false;
        }
        SeekParameters seekParameters = (SeekParameters) obj;
        return this.toleranceBeforeUs == seekParameters.toleranceBeforeUs && this.toleranceAfterUs == seekParameters.toleranceAfterUs;
    }

    @Override
    public final int hashCode() {
        // Each tolerance is cut to its low 32 bits, so unequal values can share a hash; equals
        // still compares the full longs.
        return ((int) this.toleranceBeforeUs) * 31 + ((int) this.toleranceAfterUs);
    }
}
