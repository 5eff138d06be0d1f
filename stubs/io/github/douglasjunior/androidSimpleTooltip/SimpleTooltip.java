/*
 * Places the tooltip only below (Gravity.BOTTOM) or above the anchor; any other gravity, such as
 * START or END, which the library puts beside the anchor, lands above here.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Replacement for SimpleTooltip (no registry serves it): a popup with a text on a coloured box and an arrow
 * pointing at the anchor view, below it (Gravity.BOTTOM) or above it; it goes on a touch outside it, or
 * inside it when asked, and then tells its dismiss listener.
 */
public class SimpleTooltip {
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder builder;
    private final PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setText(builder.textRes);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(builder.backgroundColor);
        text.setPadding(2 * padding, padding, 2 * padding, padding);
        Arrow arrow = new Arrow(context, builder.arrowColor, builder.gravity == Gravity.BOTTOM);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(builder.gravity == Gravity.BOTTOM ? arrow : text);
        content.addView(builder.gravity == Gravity.BOTTOM ? text : arrow);
        arrow.setLayoutParams(new LinearLayout.LayoutParams(2 * padding, padding));
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        if (builder.dismissOnInsideTouch) content.setOnClickListener(v -> popup.dismiss());
        popup.setOnDismissListener(() -> {
            if (builder.onDismissListener != null) builder.onDismissListener.onDismiss(this);
        });
    }

    public void show() {
        View anchor = builder.anchorView;
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = builder.gravity == Gravity.BOTTOM ? 0 : -anchor.getHeight() - content.getMeasuredHeight();
        popup.showAsDropDown(anchor, x, y);
    }

    private static final class Arrow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean pointsUp;

        Arrow(Context context, int color, boolean pointsUp) {
            super(context);
            paint.setColor(color);
            this.pointsUp = pointsUp;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Path path = new Path();
            path.moveTo(0, pointsUp ? h : 0);
            path.lineTo(w / 2, pointsUp ? 0 : h);
            path.lineTo(w, pointsUp ? h : 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int textRes;
        /**
         * Colours left unset stay 0, which is transparent, unlike the library, which falls back to
         * its own resource colours.
         */
        private int arrowColor;
        private int backgroundColor;
        private int textColor;
        private int gravity = Gravity.BOTTOM;
        /**
         * Defaults to false in this stub, while the library's builder dismisses on an inside touch
         * by default.
         */
        private boolean dismissOnInsideTouch;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder arrowColor(int color) {
            arrowColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * Nothing is checked here: the library's build throws IllegalArgumentException when no
         * anchor is set, while this stub fails later, in show().
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
