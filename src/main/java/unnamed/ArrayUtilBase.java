package unnamed;

import android.graphics.Bitmap;

/**
 * Static helpers of the library copies (the base ArrayCopyUtil extends).
 */
public abstract class ArrayUtilBase {
    /** Bytes per pixel of a bitmap configuration: 1 for ALPHA_8, 2 for RGB_565 and ARGB_4444, 8 for RGBA_F16, else 4. */
    public static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        return config == Bitmap.Config.RGBA_F16 ? 8 : 4;
    }
}
