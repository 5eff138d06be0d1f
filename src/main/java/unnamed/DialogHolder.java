package unnamed;

import android.content.DialogInterface;

/**
 * Holds the dialog a list belongs to.
 */
public final class DialogHolder {
    public DialogInterface alertDialog;
}
