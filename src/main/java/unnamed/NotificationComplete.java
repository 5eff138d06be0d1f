/*
 * Enum with a single constant whose toString returns a fixed label instead of its name.
 */
package unnamed;

public enum NotificationComplete {
    COMPLETE;

    @Override
    public final String toString() {
        return "NotificationLite.Complete";
    }
}
