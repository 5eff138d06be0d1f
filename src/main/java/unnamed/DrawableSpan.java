/*
 * Span that replaces its characters with a Drawable centred vertically on the text line.
 * verticalAlignment 0 shifts the drawable right by drawablePadding and adds that padding to the
 * width it reports; any other value draws at x and reports the bare width. Both size and placement
 * come from getBounds, so the drawable's bounds must be set before layout.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public final class DrawableSpan extends ReplacementSpan {
    public final Drawable drawable;
    public final int drawablePadding;
    public final byte verticalAlignment;

    public DrawableSpan(final Drawable drawable, final int drawablePadding, final byte verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        this.drawable = drawable;
        this.drawablePadding = drawablePadding;
    }

    @Override
    public final void draw(Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        switch (verticalAlignment) {
            case 0:
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                // Ascent is negative, so this is the midpoint between ascent and descent measured
                // from baseline y. Example: y 100, ascent -40 and descent 10 give 85, and a
                // drawable 20 high is then translated to 75.
                float centerY = y + (fontMetricsInt.ascent + fontMetricsInt.descent) / 2.0f;
                canvas.save();
                final Drawable drawable = this.drawable;
                canvas.translate(x + this.drawablePadding, centerY - drawable.getBounds().height() / 2.0f);
                drawable.draw(canvas);
                canvas.restore();
                break;
            default:
                fontMetricsInt = paint.getFontMetricsInt();
                // Integer division truncates toward zero here, so an odd sum such as -31 gives
                // -15, not the -15.5 the first branch would use.
                int lineCenter = y + (fontMetricsInt.ascent + fontMetricsInt.descent) / 2;
                canvas.save();
                canvas.translate(x, lineCenter - this.drawable.getBounds().height() / 2.0f);
                this.drawable.draw(canvas);
                canvas.restore();
        }
    }

    @Override
    public final int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fontMetricsInt) {
        int size;
        switch (verticalAlignment) {
            case 0:
                if (fontMetricsInt != null) {
                    // Copies the paint's metrics into the caller's object, so the line height
                    // follows the text; the other branch leaves the object untouched.
                    paint.getFontMetricsInt(fontMetricsInt);
                }
                size = this.drawable.getBounds().width() + this.drawablePadding;
                break;
            default:
                return this.drawable.getBounds().width();
        }

        return size;
    }
}
