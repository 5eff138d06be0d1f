package unnamed;

/**
 * Shared failure helpers of the library copies.
 */
public final class Platform {
    /** Throws an IllegalArgumentException with the message. */
    public static void reportError(String message) {
        throw new IllegalArgumentException(message);
    }
}
