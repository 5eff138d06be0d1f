package unnamed;

/**
 * The service a ServiceHolder2 holds.
 */
public final class ServiceClient {
}
