/*
 * Registers a lifecycle callback on one activity instance.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;

public abstract class ActivityLifecycleHelper {

    public static final void registerLifecycleCallbacks(
            Activity activity,
            Application.ActivityLifecycleCallbacks callback) {
        // Calling getClass on each argument throws NullPointerException early if either is null.
        activity.getClass();
        callback.getClass();
        activity.registerActivityLifecycleCallbacks(callback);
    }
}
