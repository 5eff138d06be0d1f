/*
 * Six screen positions: top, bottom and the four corners.
 */
package unnamed;

public enum ScreenPlacement {
   TOP,
   BOTTOM,
   LEFT_TOP,
   RIGHT_TOP,
   LEFT_BOTTOM,
   RIGHT_BOTTOM;
}
