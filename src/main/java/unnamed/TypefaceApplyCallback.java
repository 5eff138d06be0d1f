/*
 * Applies a font that has finished loading to a weakly held TextView, after optionally adjusting
 * its weight. The typeface is stored in the holder, and dropped entirely when the holder is not
 * active. A view that has been collected is skipped. An attached view gets the change posted to
 * its message queue, and a detached view is updated at once.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class TypefaceApplyCallback extends ActionBarLike {
    public final WeakReference textViewRef;
    public final TypefaceHolder holder;
    public final int fontWeight;
    public final int fontStyle;

    public TypefaceApplyCallback(TypefaceHolder holder, int fontWeight, int fontStyle, WeakReference textViewRef) {
        this.holder = holder;
        this.fontWeight = fontWeight;
        this.fontStyle = fontStyle;
        this.textViewRef = textViewRef;
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        // From API 28, a weight other than -1 rebuilds the typeface with that weight, and makes it
        // italic when bit 2 of fontStyle is set.
        if (Build.VERSION.SDK_INT >= 28 && this.fontWeight != -1) {
            typeface = PackageVersions.createTypeface(typeface, this.fontWeight, (this.fontStyle & 2) != 0);
        }
        TypefaceHolder holder = this.holder;
        if (holder.active) {
            holder.typeface = typeface;
        } else {
            return;
        }
        TextView textView = (TextView) this.textViewRef.get();
        if (textView != null) {
            boolean isAttached = textView.isAttachedToWindow();
            int textStyle = holder.textStyle;
            if (isAttached) {
                textView.post(new TypefaceUpdater(textView, typeface, textStyle));
            } else {
                ArrayBuilderBase fontVariationHelper = FontVariationHelper.arrayBuilder;
                String fvs = textView.getFontVariationSettings();
                boolean hasFontVariationSettings = !TextUtils.isEmpty(fvs);
                // Any font variation settings are cleared before setTypeface and the saved string
                // is set again afterwards, so they are applied anew to the new typeface.
                if (hasFontVariationSettings) {
                    FontVariationHelper.setFontVariationSettings(textView, null);
                }
                textView.setTypeface(typeface, textStyle);
                if (hasFontVariationSettings) {
                    FontVariationHelper.setFontVariationSettings(textView, fvs);
                }
            }
        }
    }
}
