package unnamed;

/**
 * The local stream server of the AppGlobals version (AppGlobals.streamServer).
 */
public final class StreamServer {
}
