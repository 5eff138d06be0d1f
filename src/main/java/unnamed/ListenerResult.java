package unnamed;

/**
 * The result a ResultListener is handed.
 */
public final class ListenerResult {
}
