/*
 * Bundles two track formats with a count; sameFormat is fixed at construction by reference
 * identity, not by equals.
 */
package unnamed;

public final class FormatPair {
    public final boolean sameFormat;
    public final int count;
    public final TrackFormat first;
    public final TrackFormat second;

    public FormatPair(TrackFormat first, TrackFormat second, int count) {
        this.first = first;
        this.second = second;
        this.count = count;
        this.sameFormat = first == second;
    }
}
