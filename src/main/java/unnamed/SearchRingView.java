/*
 * Draws a rotating ring of fading spokes on a translucent surface placed above the window, sized
 * 135 dp square. surfaceCreated sets running and starts a thread that loops in spin, redrawing
 * each frame at an angle taken from elapsed time. surfaceDestroyed clears running and waits
 * briefly for that thread. The volatile running flag is the only signal between the UI thread and
 * the drawing thread.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.R;

/**
 * Spinning ring of 60 radiating spokes drawn in the accent color, fading out
 * along the ring; drawn on a background thread while the surface exists.
 */
public final class SearchRingView extends SurfaceView implements SurfaceHolder.Callback {

	public final int accentColor;
	public final int ringSize;

	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public volatile boolean running = false;
	public Thread thread = null;

	public SearchRingView(DiscoveryActivity activity) {
		super(activity);

		accentColor = activity.getResources().getColor(R.color.accent, null);
		// 135 density-independent pixels converted to device pixels; at density 2.0 the view is
		// 270 px square.
		ringSize = Math.round(135f * activity.getResources().getDisplayMetrics().density);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		// Putting the surface on top with a translucent format lets the cleared, transparent
		// pixels show the content beneath.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		getHolder().addCallback(this);
	}

	public final void drawRing(Canvas canvas, float rotation) {
		// Scale from a 135-unit reference frame
		final float k = canvas.getWidth() / 135f;
		// cx serves as both centre coordinates, so the canvas is taken to be square, as onMeasure
		// makes it.
		final float cx = canvas.getWidth() / 2f;

		// Each frame starts by clearing the whole canvas to transparent, so no earlier frame's
		// spokes remain.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		strokePaint.setStrokeWidth(2.2f * k);
		strokePaint.setColor(accentColor);

		canvas.save();
		canvas.rotate(rotation, cx, cx);
		for (int i = 0; i < 60; i++) {
			// Alpha falls linearly from full at spoke 0 and stays at the 0.22 floor from spoke 27
			// on. Spoke 17 gets 1 - 17/34 = 0.5, which is alpha 128.
			float brightness = Math.max(0.22f, 1f - i / 34f);
			strokePaint.setAlpha(Math.round(brightness * 255));
			// Each spoke runs radially from 59.5 to 66.5 reference units above the centre.
			// Rotating -6 degrees after each one spreads the 60 spokes over the full circle.
			canvas.drawLine(cx, cx - 59.5f * k, cx, cx - 66.5f * k, strokePaint);
			canvas.rotate(-6f, cx, cx);
		}
		canvas.restore();
	}

	/**
	 * Draws the rotating ring until the view stops it.
	 */
	public final void spin(SurfaceHolder holder) {
		long ringStartTime = SystemClock.uptimeMillis();

		final long RING_PERIOD_OPT = 1400L;

		while (running) {
			Canvas cr = null;
			try {
				// lockHardwareCanvas may return null, and runtime exceptions from locking, drawing
				// or posting are swallowed, so the loop keeps going until running is cleared.
				cr = holder.lockHardwareCanvas();

				if (cr != null) {
					long now = SystemClock.uptimeMillis();
					// Elapsed time modulo the 1400 ms period is mapped to degrees: 700 ms in gives
					// 180 degrees.
					float progress = (float)((now - ringStartTime) % RING_PERIOD_OPT)
							* 360.0f / RING_PERIOD_OPT;
					drawRing(cr, progress);
				}
			} catch (RuntimeException ignore) {
			} finally {
				if (cr != null) {
					try {
						holder.unlockCanvasAndPost(cr);
					} catch (RuntimeException ignore) {
					}
				}
			}

			// The loop pauses 4 ms after a drawn frame and 30 ms when no canvas was available, so
			// it does not spin hard while the surface is unusable.
			SystemClock.sleep(cr != null ? 4L : 30L);
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always reports a ringSize square.
		setMeasuredDimension(ringSize, ringSize);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		running = true;
		thread = new Thread(() -> spin(holder), "SearchRing");
		thread.start();
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		running = false;

		Thread t = thread;
		thread = null;

		if (t != null) {
			try {
				// The join is capped at 500 ms so teardown is not held up indefinitely; an
				// interrupt during the wait is restored on the current thread.
				t.join(500L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
