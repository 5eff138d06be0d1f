package unnamed;

/** Owns a {@link EventListenerSource}. */
public final class StateHolder {
    /**
     * Starts null; nothing in this class assigns it.
     */
    public EventListenerSource state;
}
