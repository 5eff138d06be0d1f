package unnamed;

/**
 * Shared string and error helpers of the library copies.
 */
public final class StringFormat2 {
    /** The message prefix followed by the value, e.g. "AudioOutput write failed: -6". */
    public static String join(int value, String prefix) {
        return prefix + value;
    }
}
