/*
 * Static pass-throughs to platform calls that exist only from API level 30, so callers must check
 * the SDK level before using them.
 */
package unnamed;

import android.graphics.Insets;
import android.os.IBinder;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowInsetsApi30 {
    public static void init() {
    }

    public static int getSdkExtensionVersion() {
        int extensionVersion;
        // Returns the SDK extension version for the API 30 platform level.
        extensionVersion = SdkExtensions.getExtensionVersion(30);
        return extensionVersion;
    }

    public static void getMaxIpcSizeBytes() {
        // The suggested size is obtained and then discarded; the method returns nothing.
        IBinder.getSuggestedMaxIpcSizeBytes();
    }

    public static WindowInsetsAnimation.Bounds createBounds(Insets minimumInsets, Insets maximumInsets) {
        return new WindowInsetsAnimation.Bounds(minimumInsets, maximumInsets);
    }

    public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        // durationMillis is the expected length of the animation, in milliseconds.
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static void setBuilderInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }
}
