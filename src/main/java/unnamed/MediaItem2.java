package unnamed;

/**
 * The item the AppGlobals version plays (AppGlobals.primaryPlayer).
 */
public final class MediaItem2 {
}
