/*
 * One thumb on a fixed 0-100 scale; the library's bar can also show two thumbs and reads its look
 * from rsb_ XML attributes, which this stub ignores.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Replacement for RangeSeekBar (no registry serves it): a horizontal 0-100 bar with one thumb; dragging it
 * changes the value, and the listener hears of each change and of the drag's start and end.
 */
public class RangeSeekBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.GRAY);
        fill.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float value) {
        setProgress(value, false);
    }

    private void setProgress(float value, boolean fromUser) {
        // The bounds are fixed at 0 and 100 here, where the library's setRange can move them.
        progress = Math.max(0f, Math.min(100f, value));
        invalidate();
        if (listener != null) listener.onRangeChanged(this, progress, progress, fromUser);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float radius = getHeight() / 4f, left = getPaddingLeft() + radius, right = getWidth() - getPaddingRight() - radius;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (right > left) setProgress(100f * (event.getX() - left) / (right - left), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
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
