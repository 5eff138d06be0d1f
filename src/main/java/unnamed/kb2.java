/*
 * a() returns whether Android system tracing is on, through Trace.isEnabled.
 */
package unnamed;

import android.os.Trace;

public abstract class kb2 {
    public static boolean a() {
        return Trace.isEnabled();
    }
}
