/*
 * Builds a Typeface from one font family by reflectively calling Typeface's declared
 * createFromFamiliesWithDefault. That overload takes a family array, a default family name and two
 * ints.
 */
package unnamed;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TypefaceFactory extends TypefaceCompatApi26Impl {
   /**
    * Wraps the family in a one-element array of the font family class and passes "sans-serif" and
    * -1 for both ints. It invokes the static method with a null receiver, and reflection failures
    * become RuntimeException.
    */
   public final Typeface createFromFamiliesWithDefault(Object family) {
      Object[] args = new Object[]{null, "sans-serif", -1, -1};

      try {
         Object families = Array.newInstance(this.mFontFamily, 1);
         args[0] = families;
         Array.set(families, 0, family);
         Typeface typeface = (Typeface)this.mCreateFromFamiliesWithDefault.invoke((Object)null, args);
         return typeface;
      } catch (IllegalAccessException | InvocationTargetException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * The parameter types looked up here must match the args array built above, or invoke fails.
    */
   public final Method obtainCreateFromFamiliesWithDefaultMethod(Class familyClass) throws NoSuchMethodException {
      Class arrayClass = Array.newInstance(familyClass, 1).getClass();
      Class intType = Integer.TYPE;
      Method method = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", arrayClass, String.class, intType, intType);
      method.setAccessible(true);
      return method;
   }
}
