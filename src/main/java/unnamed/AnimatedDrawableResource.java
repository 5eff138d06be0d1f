/*
 * Wraps an animated image drawable as a Glide resource that reports Drawable as its class,
 * estimates its memory cost from the intrinsic size, and stops the animation and clears its
 * callbacks on recycle.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.engine.Resource;

/**
 * A resource wrapping an inner {@link AnimatedImageDrawable}.
 */
public final class AnimatedDrawableResource implements Resource {
    public final AnimatedImageDrawable drawable;

    public AnimatedDrawableResource(AnimatedImageDrawable d) {
        drawable = d;
    }

    @Override
    public final Class getResourceClass() {
        return Drawable.class;
    }

    @Override
    public final Object get() {
        return drawable;
    }

    @Override
    public final int getSize() {
        // The shift binds after the products, so the size is pixel count times bytes per ARGB_8888
        // pixel, doubled. For 100x50 at 4 bytes that is 20000 << 1 = 40000.
        return (drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight())
                * ArrayUtilBase.bytesPerPixel(Bitmap.Config.ARGB_8888) << 1;
    }

    @Override
    public final void recycle() {
        drawable.stop();
        drawable.clearAnimationCallbacks();
    }
}
