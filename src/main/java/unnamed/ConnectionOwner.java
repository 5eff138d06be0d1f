package unnamed;

/**
 * The owner of a connection that an ExecutorCallbackHolder calls back, held weakly.
 */
public final class ConnectionOwner {
}
