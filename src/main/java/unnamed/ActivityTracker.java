package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Applies ActivityHelper to every created activity.
 */
public final class ActivityTracker extends ActivityCallbacks {

    /**
     * The value read below is never used. Only the class-initialisation side effect matters.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Touches ActivityDefaults so that its static state is initialised.
        int value = ActivityDefaults.defaultValue;
        ActivityHelper.applyTo(activity);
    }
}
