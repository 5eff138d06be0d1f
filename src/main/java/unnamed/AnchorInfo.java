package unnamed;

import android.view.View;

public final class AnchorInfo {
   public LayoutSpaceHelper layout;
   public int position;
   public int coordinate;
   public boolean layoutFromEnd;
   public boolean valid;

   public AnchorInfo() {
      this.reset();
   }

   public final void assignCoordinate() {
      boolean fromEnd = this.layoutFromEnd;
      LayoutSpaceHelper helper = this.layout;
      if (fromEnd) {
         this.coordinate = helper.endAfterPadding();
      } else {
         this.coordinate = helper.startAfterPadding();
      }
   }

   public final void assignFromView(View view, int pos) {
      LayoutSpaceHelper helper = this.layout;
      int spaceChange;
      if (Integer.MIN_VALUE == helper.lastTotalSpace) {
         spaceChange = 0;
      } else {
         spaceChange = helper.totalSpace() - helper.lastTotalSpace;
      }

      if (spaceChange >= 0) {
         if (this.layoutFromEnd) {
            int end = this.layout.decoratedEnd(view);
            LayoutSpaceHelper current = this.layout;
            int change = 0;
            if (Integer.MIN_VALUE != current.lastTotalSpace) {
               change = current.totalSpace() - current.lastTotalSpace;
            }

            this.coordinate = change + end;
         } else {
            this.coordinate = this.layout.decoratedStart(view);
         }

         this.position = pos;
         return;
      }

      this.position = pos;
      if (this.layoutFromEnd) {
         int endMargin = this.layout.endAfterPadding() - spaceChange - this.layout.decoratedEnd(view);
         this.coordinate = this.layout.endAfterPadding() - endMargin;
         if (endMargin > 0) {
            int childSize = this.layout.decoratedMeasurement(view);
            int childStart = this.coordinate - childSize;
            int layoutStart = this.layout.startAfterPadding();
            int startMargin = childStart - (Math.min(this.layout.decoratedStart(view) - layoutStart, 0) + layoutStart);
            if (startMargin < 0) {
               this.coordinate += Math.min(endMargin, -startMargin);
            }
         }
      } else {
         int start = this.layout.decoratedStart(view);
         int startMargin = start - this.layout.startAfterPadding();
         this.coordinate = start;
         if (startMargin > 0) {
            int childEnd = this.layout.decoratedMeasurement(view) + start;
            int endMargin = this.layout.endAfterPadding() - spaceChange - this.layout.decoratedEnd(view);
            int overflow = this.layout.endAfterPadding() - Math.min(0, endMargin) - childEnd;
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
