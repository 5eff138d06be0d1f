/*
 * Holds a position, duration and peak level; the no-argument constructor starts all three at large
 * negative sentinel values rather than zero.
 */
package unnamed;

public final class TimeState {
    public long positionUs;
    public float peakLevel;
    public long durationUs;

    public TimeState() {
        this.positionUs = -9223372036854775807L;
        this.peakLevel = -3.4028235E38f;
        this.durationUs = -9223372036854775807L;
    }

    // Leaves every field at zero.
    public TimeState(int ignored) {
    }
}
