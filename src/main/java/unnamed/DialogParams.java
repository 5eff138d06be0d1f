package unnamed;

import android.content.DialogInterface;

/**
 * The item-click settings of a list dialog: the listener and whether a click leaves the dialog open.
 */
public final class DialogParams {
    public DialogInterface.OnClickListener clickListener;
    public boolean dismissOnClick;
}
