package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Replacement for RangeSeekBar (no registry serves it): a horizontal 0-100 bar that shows its progress. */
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

    public void setProgress(float value) {
        progress = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** A drag moves the progress to the touched point; the listener hears the start, each change and the end. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (listener != null && action == MotionEvent.ACTION_DOWN) listener.onStartTrackingTouch(this, true);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) setProgress(100f * (event.getX() - getPaddingLeft()) / width);
        if (listener != null) {
            listener.onRangeChanged(this, progress, progress, true);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) listener.onStopTrackingTouch(this, true);
        }
        return true;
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
