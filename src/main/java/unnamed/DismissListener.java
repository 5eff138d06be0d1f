/*
 * Dismiss handler that always clears DialogState.isShowing and sets DialogState.dismissedUnhandled
 * when no choice was recorded.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final boolean[] choiceMade;

    /**
     * The array is kept by reference, so a true written to element 0 after construction still
     * suppresses the flag at dismiss time.
     */
    public DismissListener(boolean[] zArr) {
        this.choiceMade = zArr;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        boolean[] zArr = this.choiceMade;
        DialogState.isShowing = false;
        if (zArr[0]) {
            return;
        }
        DialogState.dismissedUnhandled = true;
    }
}
