package unnamed;

import java.util.List;

/**
 * Shared string builders of the library copies.
 */
public final class StringFormat {
    /** The value between the prefix and the suffix, e.g. " (aac)". */
    public static String wrap(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    /** One step of a hash over several fields: (hash + the text's hash) times the multiplier. */
    public static int mixHash(int hash, int multiplier, String text) {
        return (hash + text.hashCode()) * multiplier;
    }

    /** The element that stands the given count from the end of the list (1 is the last). */
    public static Object getFromEnd(int count, List list) {
        return list.get(list.size() - count);
    }

    /** Appends the value and the suffix to the builder and returns its text. */
    public static String concat(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
