package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Replacement for RangeSeekBar (no registry serves it): a horizontal 0-100 bar that shows its progress. */
public class RangeSeekBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.GRAY);
        fill.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setProgress(float value) {
        progress = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f, y = getHeight() / 2f;
        float left = getPaddingLeft() + radius, right = getWidth() - getPaddingRight() - radius;
        float x = left + (right - left) * progress / 100f;
        canvas.drawRect(left, y - radius / 3f, right, y + radius / 3f, track);
        canvas.drawRect(left, y - radius / 3f, x, y + radius / 3f, fill);
        canvas.drawCircle(x, y, radius, fill);
    }
}
