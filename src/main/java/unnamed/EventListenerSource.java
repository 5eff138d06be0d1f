package unnamed;

/**
 * The event source a StateHolder owns.
 */
public interface EventListenerSource {
}
