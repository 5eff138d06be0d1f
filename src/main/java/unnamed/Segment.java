/*
 * Immutable value object holding an interval's start and end in milliseconds and a speed divisor.
 * The constructor rejects any interval whose start is not strictly before its end. equals,
 * hashCode and toString all use the same three fields, so equal segments hash alike and work as
 * map keys or set members.
 */
package unnamed;

import java.util.Objects;
import androidx.media3.common.util.Assertions;

/**
 * 表示具有已知持续时间和关联速度的时间间隔。
 */
public final class Segment {
    public final long startTimeMs;
    public final long endTimeMs;
    public final int speedDivisor;

    public Segment(int speedDivisor, long startTimeMs, long endTimeMs) {
        // A zero-length interval such as 100 to 100 fails this check, as does a reversed one such
        // as 200 to 100.
        Assertions.checkArgument(startTimeMs < endTimeMs);
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.speedDivisor = speedDivisor;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes exactly means only another Segment can be equal, and null never is.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        return startTimeMs == ((Segment) other).startTimeMs
                && endTimeMs == ((Segment) other).endTimeMs
                && speedDivisor == ((Segment) other).speedDivisor;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(startTimeMs, endTimeMs, speedDivisor);
    }

    @Override
    public final String toString() {
        return "Segment: "
                + "startTimeMs=" + startTimeMs
                + ", endTimeMs=" + endTimeMs
                + ", speedDivisor=" + speedDivisor;
    }
}
