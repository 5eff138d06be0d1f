package unnamed;

import android.util.Log;

/**
 * The billing client's warning log.
 */
public final class BillingLog {
    public static void log(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
