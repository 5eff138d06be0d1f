package unnamed;

/**
 * Exposes a value and a Timeline through two accessors.
 */
public interface ValueSource {
    Object getValue();

    Timeline source();
}
