package unnamed;

/**
 * Argument checks of the library copies.
 */
public final class Preconditions {
    /** Throws a NullPointerException with the message, e.g. "name is null". */
    public static void fail(String message) {
        throw new NullPointerException(message);
    }
}
