package unnamed;

/**
 * A track format that a FormatPair compares.
 */
public final class TrackFormat {
}
