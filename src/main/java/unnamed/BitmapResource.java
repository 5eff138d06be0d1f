/*
 * Glide Resource that works in one of two modes chosen by the constructor. Kind 0 holds a Bitmap
 * and the BitmapPool it returns to. Kind 1 holds Resources and a delegate Resource whose Bitmap is
 * wrapped in a BitmapDrawable. Each Resource method switches on kind and reads value and delegate
 * as the fields of that mode.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

public final class BitmapResource implements Resource, Initializable {
    /**
     * Set only by the constructors: 0 for the bitmap mode and 1 for the drawable mode. The
     * switches below treat anything but 0 as the drawable mode.
     */
    public final byte kind;
    public final Object value;
    public final Object delegate;

    public BitmapResource(final Resources resources, final Resource delegate) {
        this.kind = 1;
        Preconditions.checkNotNull(resources, "Argument must not be null");
        this.value = resources;
        Preconditions.checkNotNull(delegate, "Argument must not be null");
        this.delegate = delegate;
    }

    public BitmapResource(final BitmapPool pool, final Bitmap bitmap) {
        this.kind = 0;
        Preconditions.checkNotNull(bitmap, "Bitmap must not be null");
        this.value = bitmap;
        Preconditions.checkNotNull(pool, "BitmapPool must not be null");
        this.delegate = pool;
    }

    /**
     * Returns null for a null bitmap instead of letting the constructor's checkNotNull fail; a
     * null pool is still rejected.
     */
    public static BitmapResource obtain(final BitmapPool bitmapPool, final Bitmap bitmap) {
        BitmapResource bitmapResource;
        if (bitmap == null) {
            bitmapResource = null;
        } else {
            bitmapResource = new BitmapResource(bitmapPool, bitmap);
        }
        return bitmapResource;
    }

    @Override
    public final void initialize() {
        final byte kind = this.kind;
        if (kind == 0) {
            ((Bitmap) this.value).prepareToDraw();
        } else {
            final Object delegate = this.delegate;
            // Only delegates that implement Initializable are forwarded the call.
            if (delegate instanceof Initializable) {
                ((Initializable)delegate).initialize();
            }
        }
    }

    @Override
    public final int getSize() {
        switch (this.kind) {
            case 0: {
                return Util.getBitmapByteSize((Bitmap)this.value);
            }
            default: {
                return ((Resource)this.delegate).getSize();
            }
        }
    }

    @Override
    public final Class getResourceClass() {
        switch (this.kind) {
            case 0: {
                return Bitmap.class;
            }
            default: {
                return BitmapDrawable.class;
            }
        }
    }

    @Override
    public final void recycle() {
        // The bitmap mode hands the bitmap back to its pool for reuse, while the drawable mode
        // leaves recycling to the delegate.
        switch (this.kind) {
            case 0: {
                ((BitmapPool)this.delegate).put((Bitmap)this.value);
                return;
            }
            default: {
                ((Resource)this.delegate).recycle();
            }
        }
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                return this.value;
            }
            default: {
                // A new BitmapDrawable is built on every call around the delegate's current
                // bitmap.
                return new BitmapDrawable((Resources)this.value, (Bitmap)((Resource)this.delegate).get());
            }
        }
    }
}
