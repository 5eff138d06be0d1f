/*
 * Action that moves a side sheet to a given state. Dragging and settling, states 1 and 2, are
 * refused with IllegalArgumentException. When the behavior holds no live view the state goes
 * straight to its r method; otherwise a TaskRunnable applies it, posted to the view while its
 * parent awaits layout and the view is attached, or run at once. Every accepted state returns
 * true.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

public final class SideSheetStateSetter implements ActionDelegate {
    public final SideSheetBehavior behavior;
    public final byte state;

    public SideSheetStateSetter(SideSheetBehavior sideSheetBehavior, int state) {
        this.behavior = sideSheetBehavior;
        // Stored as a byte, so ints outside -128 to 127 wrap around.
        this.state = (byte) state;
    }

    @Override // unnamed.ActionDelegate
    public final boolean perform(View view) {
        byte targetState = this.state;
        if (targetState == 1 || targetState == 2) {
            throw new IllegalArgumentException(StringFormat.buildMessage(new StringBuilder("STATE_"), targetState == 1 ? "DRAGGING" : "SETTLING", " should not be set externally."));
        }
        SideSheetBehavior sideSheetBehavior = this.behavior;
        Reference viewReference = sideSheetBehavior.p;
        if (viewReference == null || viewReference.get() == null) {
            sideSheetBehavior.r(targetState);
            return true;
        }
        View sheetView = (View) sideSheetBehavior.p.get();
        TaskRunnable taskRunnable = new TaskRunnable(sideSheetBehavior, targetState, (byte) 1);
        ViewParent parent = sheetView.getParent();
        if (parent != null && parent.isLayoutRequested() && sheetView.isAttachedToWindow()) {
            sheetView.post(taskRunnable);
            return true;
        }
        taskRunnable.run();
        return true;
    }
}
