package unnamed;

/**
 * The configuration a ServiceHolder2 is built with.
 */
public final class ClientConfig {
}
