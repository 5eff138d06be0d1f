/*
 * Holds the anchor a linear list layout grows from: an adapter position, a pixel coordinate, a
 * direction flag and a validity flag. reset puts these back to their unset values, and
 * assignCoordinate takes the coordinate from the padded edge on the side named by layoutFromEnd.
 * assignFromView takes it from a child view, measured through the OrientationHelper in layout, so
 * layout must be set before either of those two methods runs. When the helper reports a negative
 * total space change, assignFromView shifts the coordinate so that the child fits inside the
 * padded area.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;

public final class AnchorInfo {
   public OrientationHelper layout;
   public int position;
   public int coordinate;
   /**
    * When true, coordinates come from end edges (the padded end or a child's decorated end)
    * instead of start edges.
    */
   public boolean layoutFromEnd;
   public boolean valid;

   public AnchorInfo() {
      this.reset();
   }

   public final void assignCoordinate() {
      boolean fromEnd = this.layoutFromEnd;
      OrientationHelper helper = this.layout;
      if (fromEnd) {
         this.coordinate = helper.getEndAfterPadding();
      } else {
         this.coordinate = helper.getStartAfterPadding();
      }
   }

   public final void assignFromView(View view, int pos) {
      OrientationHelper helper = this.layout;
      // 0 until the helper has measured a layout.
      int spaceChange = helper.getTotalSpaceChange();

      // With a non-negative change, the coordinate is just the child's edge, plus the space change
      // when anchored at the end.
      if (spaceChange >= 0) {
         if (this.layoutFromEnd) {
            int end = this.layout.getDecoratedEnd(view);
            int change = this.layout.getTotalSpaceChange();

            this.coordinate = change + end;
         } else {
            this.coordinate = this.layout.getDecoratedStart(view);
         }

         this.position = pos;
         return;
      }

      this.position = pos;
      if (this.layoutFromEnd) {
         // Gap between the padded end (moved by the space change) and the child's end; e.g. end
         // 1000, change -20, child end 900 gives 120 and coordinate 880.
         int endMargin = this.layout.getEndAfterPadding() - spaceChange - this.layout.getDecoratedEnd(view);
         this.coordinate = this.layout.getEndAfterPadding() - endMargin;
         if (endMargin > 0) {
            int childSize = this.layout.getDecoratedMeasurement(view);
            int childStart = this.coordinate - childSize;
            int layoutStart = this.layout.getStartAfterPadding();
            // Checks whether the child, placed to end at coordinate, would start before the padded
            // start; e.g. coordinate 880, size 900, starts 0 gives -20, so coordinate moves by
            // min(120, 20) to 900.
            int startMargin = childStart - (Math.min(this.layout.getDecoratedStart(view) - layoutStart, 0) + layoutStart);
            if (startMargin < 0) {
               this.coordinate += Math.min(endMargin, -startMargin);
            }
         }
      } else {
         int start = this.layout.getDecoratedStart(view);
         int startMargin = start - this.layout.getStartAfterPadding();
         this.coordinate = start;
         if (startMargin > 0) {
            int childEnd = this.layout.getDecoratedMeasurement(view) + start;
            int endMargin = this.layout.getEndAfterPadding() - spaceChange - this.layout.getDecoratedEnd(view);
            // Mirror of the end-side check: negative when the child's end would pass the padded
            // end, and then the coordinate moves back toward the start by at most startMargin.
            int overflow = this.layout.getEndAfterPadding() - Math.min(0, endMargin) - childEnd;
            if (overflow < 0) {
               this.coordinate -= Math.min(startMargin, -overflow);
            }
         }
      }
   }

   public final void reset() {
      this.position = -1;
      this.coordinate = Integer.MIN_VALUE;
      this.layoutFromEnd = false;
      this.valid = false;
   }

   @Override
   public final String toString() {
      return "AnchorInfo{mPosition=" + this.position + ", mCoordinate=" + this.coordinate + ", mLayoutFromEnd=" + this.layoutFromEnd + ", mValid=" + this.valid + "}";
   }
}
