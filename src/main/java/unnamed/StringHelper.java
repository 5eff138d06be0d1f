package unnamed;

/**
 * String builders of the AppGlobals version.
 */
public final class StringHelper {
    /** Appends the number and the suffix to the builder and returns its text, e.g. "http://10.0.0.2:2252/". */
    public static String buildWith(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }
}
