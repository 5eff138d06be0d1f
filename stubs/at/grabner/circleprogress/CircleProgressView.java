/*
 * Draws the progress ring and its centre text with fixed colours and proportions.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Replacement for CircleProgressView (no registry serves it): a ring filled to value/100, or a turning arc
 * while spinning, with a text in its centre.
 */
public class CircleProgressView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private boolean spinning;
    private boolean showTextWhileSpinning;
    private TextMode textMode = TextMode.TEXT;
    private String text = "";

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only View; the library's own XML attributes, colours and widths among
     * them, are not read in this stub.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(Color.rgb(0x21, 0x96, 0xF3));
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(float value) {
        // Capped at a fixed 100 in this stub, while the library's maximum can be set.
        this.value = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setShowTextWhileSpinning(boolean show) {
        showTextWhileSpinning = show;
        invalidate();
    }

    /** The unit ("%") belongs to a shown value; in TEXT mode, the only one, the text shows alone. */
    public void setUnitVisible(boolean visible) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        ring.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke, top = (getHeight() - size) / 2f + stroke;
        bounds.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        if (spinning) {
            canvas.drawArc(bounds, (SystemClock.uptimeMillis() % 1000) * 0.36f, 90f, false, ring);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(bounds, -90f, 3.6f * value, false, ring);
        }
        if (textMode == TextMode.TEXT && (!spinning || showTextWhileSpinning) && !text.isEmpty()) {
            label.setTextSize(size / 8f);
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (label.ascent() + label.descent()) / 2f, label);
        }
    }
}
