package unnamed;

/**
 * A trial record read back from Block Store: when the trial started and the latest time it was seen.
 */
public final class TimeRange {
    public final long firstTime;
    public final long lastTime;

    public TimeRange(long firstTime, long lastTime) {
        this.firstTime = firstTime;
        this.lastTime = lastTime;
    }
}
