package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Holds the exception of a cancellation. The shared instances are not created when causes are
 * captured.
 */
public final class CancelState {
    /**
     * When BuildConfig.captureCauses is true, both shared instances are null, so callers must
     * create their own instances carrying a cause.
     */
    public static CancelState DEFAULT = BuildConfig.captureCauses ? null : new CancelState(false, null);
    public final CancellationException cause;

    public static CancelState CANCELLED = BuildConfig.captureCauses ? null : new CancelState(true, null);

    // The flag is accepted but not stored.
    public CancelState(boolean flag, CancellationException cause) {

        this.cause = cause;
    }
}
