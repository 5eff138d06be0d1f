/*
 * Abstract drawable layer with its own transform matrix, plus one static scratch matrix shared by
 * all layers.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

public abstract class CanvasLayer {
	public final static Matrix SCRATCH_MATRIX = new Matrix();

	public final Matrix transform;

	public CanvasLayer() {
		transform = new Matrix();
	}

	public abstract void draw(Matrix parentTransform, DrawState keyframe, int alpha, Canvas canvas);
}
