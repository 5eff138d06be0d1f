/*
 * Callback that receives a Bundle together with a String passed as a default value.
 */
package unnamed;

import android.os.Bundle;

public interface BundleCallback
{
    void onBundleReceived(final Bundle bundle, final String defaultValue);
}
