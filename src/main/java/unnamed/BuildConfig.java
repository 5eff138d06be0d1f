package unnamed;

/**
 * Switches of the library copies. captureCauses: a cancelled future records where it was
 * cancelled (the guava.concurrent.generate_cancellation_cause system property), so CancelState
 * makes no shared instances.
 */
public final class BuildConfig {
    public static final boolean captureCauses = Boolean.getBoolean("guava.concurrent.generate_cancellation_cause");
}
