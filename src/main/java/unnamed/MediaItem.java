package unnamed;

/**
 * An item of the AppGlobals version's play queue (AppGlobals.mainStream, backupStream, fallbackStream ...); not media3's MediaItem.
 */
public final class MediaItem {
}
