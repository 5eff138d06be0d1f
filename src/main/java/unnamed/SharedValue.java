package unnamed;

/**
 * A shared value; DEFAULT is the one BytesValue.DEFAULT_VALUE holds.
 */
public final class SharedValue {
    public static final SharedValue DEFAULT = new SharedValue();
}
