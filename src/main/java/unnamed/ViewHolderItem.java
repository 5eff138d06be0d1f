package unnamed;

import android.view.View;

/**
 * Adds nothing to BaseViewHolder; it only passes the view through.
 */
public final class ViewHolderItem extends BaseViewHolder {
    public ViewHolderItem(View view) {
        super(view);
    }
}
