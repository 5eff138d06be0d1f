/*
 * Lets a bitmap transformation run on drawable resources: the drawable is converted to a pooled
 * bitmap, transformed, and wrapped back as a drawable resource. Equality, hash and cache digest
 * all depend only on the wrapped transformation, so isRequired never affects cache identity.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.security.MessageDigest;

public final class DrawableTransformation implements BitmapTransform {
    public final boolean isRequired;
    public final BitmapTransform wrapped;

    public DrawableTransformation(BitmapTransform bitmapTransform, boolean z) {
        this.wrapped = bitmapTransform;
        this.isRequired = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DrawableTransformation)) {
            return false;
        }
        DrawableTransformation drawableTransformation = (DrawableTransformation) obj;
        return this.wrapped.equals(drawableTransformation.wrapped);
    }

    @Override
    public final int hashCode() {
        return this.wrapped.hashCode();
    }

    @Override // unnamed.BitmapTransform
    public final Resource transform(Context context, Resource resource, int i, int i2) {
        BitmapPool bitmapPool = com.bumptech.glide.Glide.get(context).g;
        Drawable drawable = (Drawable) resource.get();
        // The pool comes from the Glide instance for this context, so the converted bitmap can be
        // recycled into it below.
        BitmapResource convert = DrawableConverter.convert(bitmapPool, drawable, i, i2);
        if (convert != null) {
            Resource transform = this.wrapped.transform(context, convert, i, i2);
            // A result equal to the converted input means the transform changed nothing, so the
            // converted bitmap is recycled and the original drawable resource returned.
            if (transform.equals(convert)) {
                transform.recycle();
                return resource;
            }
            Resources resources = context.getResources();
            return new BitmapResource(resources, transform);
        } else if (!this.isRequired) {
            return resource;
        } else {
            Platform.warn(drawable, " to a Bitmap", "Unable to convert ");
            return null;
        }
    }

    @Override // unnamed.BitmapTransform
    public final void updateDigest(MessageDigest messageDigest) {
        this.wrapped.updateDigest(messageDigest);
    }
}
