package unnamed;

/**
 * The result ResultCallback.onResult delivers.
 */
public final class MediaEvent2 {
}
