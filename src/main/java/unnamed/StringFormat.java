package unnamed;

/**
 * Shared string builders of the library copies.
 */
public final class StringFormat {
    /** Appends the value and the suffix to the builder and returns its text. */
    public static String concat(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
