package unnamed;

/**
 * The client an ExecutorCallbackHolder reports to.
 */
public final class NetworkMonitor {
}
