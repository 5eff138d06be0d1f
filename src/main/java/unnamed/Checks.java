package unnamed;

/**
 * Shared argument checks of the library copies.
 */
public final class Checks {
    /** Returns the reference; a null one throws NullPointerException. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
