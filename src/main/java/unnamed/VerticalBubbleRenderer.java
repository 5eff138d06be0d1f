/*
 * Draws the value bubble above a vertical range seek bar's thumb when the bubble style attribute
 * is 1, and otherwise falls back to the base renderer. The bubble's measured width and height are
 * swapped to suit the vertical bar. The bubble is shifted so it stays within the progress track,
 * and the text is rotated to match the bar's orientation.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jaygoo.widget.VerticalRangeSeekBar;

public final class VerticalBubbleRenderer extends BaseSeekBarRenderer {
    public final int bubbleStyle;
    public final VerticalRangeSeekBar seekBar;

    public VerticalBubbleRenderer(
            VerticalRangeSeekBar seekBar, AttributeSet attrs, boolean defaultStyle) {
        super(seekBar, attrs, defaultStyle);
        // stays 0 when the attributes cannot be read
        int style = 0;
        try {
            TypedArray configAttributes =
                    rangeBar.getContext().obtainStyledAttributes(attrs, Styleables.bubbleAttrs);
            // Reads index 0 of bubbleAttrs; an absent attribute yields 1, which turns on the
            // custom bubble in drawLabel.
            style = configAttributes.getInt(0, 1);
            configAttributes.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bubbleStyle = style;
        this.seekBar = seekBar;
    }

    @Override
    public final void drawLabel(Canvas canvas, Paint resource, String value) {
        if (value != null) {
            int labelStyle = bubbleStyle;
            
            if (labelStyle != 1)
            {
                super.drawLabel(canvas, resource, value);
                return;
            }

            resource.setTextSize(textSize);
            resource.setStyle(Paint.Style.FILL);
            resource.setColor(bubbleColor);
            
            Rect textBounds = this.textBounds;
            resource.getTextBounds(value, 0, value.length(), textBounds);

            // The padded text size is clamped up to the minimum. Example: 40x12 text, padding 5 on
            // every side and minimums of 0 gives w=50 and h=22.
            int w = paddingLeft + textBounds.width() + paddingRight;
            if (minWidth > w) w = minWidth;

            int h = paddingTop + textBounds.height() + paddingBottom;
            if (minHeight > h) h = minHeight;

            int centerX = viewWidth / 2;
            Rect bubbleRect= this.bubbleRect;
            
            // w and h are swapped here, so with the numbers above the rect is 22 wide and 50 tall.
            // It is centred horizontally and raised from the bottom by bubbleOffset plus
            // bubbleMargin.
            bubbleRect.left = centerX - h / 2;
            bubbleRect.top = viewHeight - w - bubbleOffset - bubbleMargin;
            bubbleRect.right = bubbleRect.left + h;
            bubbleRect.bottom = bubbleRect.top + w;
            
            // Without a thumb bitmap, a triangular pointer of arrowSize is drawn at the bubble's
            // bottom centre. The bubble is then raised by arrowSize so it sits above the pointer.
            if (thumbBitmap == null) {
                int arrowSize = this.arrowSize;
                Path arrowPath = this.arrowPath;
                arrowPath.reset();
                
                float bubbleBottom = bubbleRect.bottom;
                arrowPath.moveTo(centerX, bubbleBottom);
                arrowPath.lineTo(centerX - arrowSize, bubbleBottom - arrowSize);
                arrowPath.lineTo(centerX + arrowSize, bubbleBottom - arrowSize);
                arrowPath.close();
                
                canvas.drawPath(arrowPath, resource);
                bubbleRect.bottom -= arrowSize;
                bubbleRect.top -= arrowSize;
            }

            VerticalRangeSeekBar rangeBar = this.rangeBar;

            int spacing = CertificateCleaner.dpToPx(rangeBar.getContext(), 1.0F);
            // position runs from 0 to 1 along the track. A positive leftOffset means the bubble
            // would stick out past the track's left end, so it is pushed right; otherwise a
            // positive rightOffset pushes it left. Example: width 22, position 0, progressLeft 0
            // and a 3 px dp spacing gives leftOffset = 11 + 3 = 14, a 14 px shift right.
            int leftOffset = bubbleRect.width() / 2
                    - (int) (rangeBar.getProgressWidth() * position)
                    - rangeBar.getProgressLeft() + spacing;
                    
            int rightOffset = bubbleRect.width() / 2
                    - (int) ((1.0F - position) * (float) rangeBar.getProgressWidth())
                    - rangeBar.getProgressPaddingRight() + spacing;
                    
            if (leftOffset > 0) {
                bubbleRect.left += leftOffset;
                bubbleRect.right += leftOffset;
            } else if (rightOffset > 0) {
                bubbleRect.left -= rightOffset;
                bubbleRect.right -= rightOffset;
            }

			// A thumb bitmap is drawn into the rect. Without one, a rounded or plain rectangle is
			// filled in the bubble colour still set on the paint.
			final Bitmap thumb = thumbBitmap;
            if (thumb != null) {
                CertificateCleaner.drawBitmap(canvas, resource, thumb, bubbleRect);
            } else if (cornerRadius > 0) {
                canvas.drawRoundRect(new RectF(bubbleRect), cornerRadius, cornerRadius, resource);
            } else {
			    canvas.drawRect(bubbleRect, resource);
			}

            // The text is centred in the rect. The padding terms are crossed (top and bottom on x,
            // left and right on y), matching the swapped w and h.
            int textX = bubbleRect.left + (bubbleRect.width() - textBounds.width()) / 2 + paddingTop - paddingBottom;
            int textY = bubbleRect.bottom - (bubbleRect.height() - textBounds.height()) / 2
                    + paddingLeft - paddingRight;
            resource.setColor(textColor);
            
            int rotation = 0;
            
            // Always true at this point, since drawLabel returns earlier unless the style is 1.
            // Orientation 1 rotates the text 90 degrees, 2 rotates it -90, and any other value
            // leaves it upright.
            if (bubbleStyle == 1) {
                if (seekBar.getOrientation() == 1)
                    rotation = 90;
                else if (seekBar.getOrientation() == 2)
                    rotation = -90;
            }
            
            // The pivot is the text's centre; drawText's y is the baseline, so the centre lies
            // half the text height above it.
            float rotateCenterX = textX + textBounds.width() / 2.0f, rotateCenterY = textY - textBounds.height() / 2.0f;
            
            if (rotation != 0)
                canvas.rotate(rotation, rotateCenterX, rotateCenterY);
            
            canvas.drawText(value, textX, textY, resource);
            
            // Rotating back around the same pivot restores the canvas for whatever is drawn next.
            if (rotation != 0)
                canvas.rotate(-rotation, rotateCenterX, rotateCenterY);
        }
    }
}
