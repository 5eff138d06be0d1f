package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's log of events and errors, written through Logger3. Callers read its map (under several
 * names) before they log, so the class is set up first.
 */
public final class AppRegistry {
    public static final ConcurrentHashMap entries = new ConcurrentHashMap();
    public static final ConcurrentHashMap cache = entries;
    public static final ConcurrentHashMap registry = entries;
    public static final ConcurrentHashMap store = entries;
    public static final ConcurrentHashMap handlers = entries;

    public static void log(String message) {
        Logger3.log(message);
    }

    public static void logEvent(String message) {
        Logger3.log(message);
    }

    public static void logEvent(String tag, String message) {
        Logger3.log(tag + ": " + message);
    }

    public static void error(String message) {
        Logger3.log("Error: " + message);
    }

    public static void logError(String message) {
        error(message);
    }

    // "Class: message" of a failure, or "null" when there is none.
    public static String describe(Throwable t) {
        if (t == null) {
            return "null";
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    public static String describeError(Throwable t) {
        return describe(t);
    }

    public static String formatError(Throwable t) {
        return describe(t);
    }
}
