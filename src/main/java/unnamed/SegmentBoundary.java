package unnamed;

/**
 * Four values naming no end, the start, the end, or both ends.
 */
public enum SegmentBoundary {
    NONE,
    START,
    END,
    BOTH;
}
