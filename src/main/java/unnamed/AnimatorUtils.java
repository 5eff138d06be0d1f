/*
 * Wraps ObjectAnimator.ofObject so that a typed property of a target is animated along the points
 * of a Path, with no type converter.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.util.Property;

public abstract class AnimatorUtils {

  public static <T, V> ObjectAnimator createPathAnimator(
      T target, Property<T, V> property, Path path) {
    return ObjectAnimator.ofObject(target, property, null, path);
  }
}
