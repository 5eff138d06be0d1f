/*
 * Hosts an AlertDialog inside a DialogFragment. A dialog assigned to alertDialog from outside is
 * returned as is; otherwise a blank dialog is built once and reused, and cancellation goes to an
 * optional listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    public AlertDialog alertDialog;
    public AlertDialog createdDialog;
    public DialogInterface.OnCancelListener cancelListener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = this.alertDialog;
        if (alertDialog != null) {
            return alertDialog;
        }
        // setShowsDialog(false) runs only when no dialog was assigned, so an assigned dialog keeps
        // the fragment's default showing behavior.
        setShowsDialog(false);
        AlertDialog alertDialog2 = this.createdDialog;
        // Built on the first call and cached, so later calls return the same blank dialog; needs
        // an attached fragment so getContext is non-null.
        if (alertDialog2 == null) {
            Context context = getContext();
            Checks.checkNotNull(context);
            AlertDialog create = new AlertDialog.Builder(context).create();
            this.createdDialog = create;
            return create;
        }
        return alertDialog2;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener listener = this.cancelListener;
        if (listener != null) {
            listener.onCancel(dialogInterface);
        }
    }
}
