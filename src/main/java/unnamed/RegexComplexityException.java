package unnamed;

/**
 * Thrown when a pattern is too complex to match (the matcher ran out of memory or stack).
 */
public final class RegexComplexityException extends RuntimeException {
    public RegexComplexityException(String message) {
        super(message);
    }
}
