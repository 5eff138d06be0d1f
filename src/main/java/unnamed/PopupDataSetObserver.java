package unnamed;

import android.database.DataSetObserver;

public final class PopupDataSetObserver extends DataSetObserver {
    public final ListPopupWindowHolder popup;

    public PopupDataSetObserver(ListPopupWindowHolder listPopupWindowHolder) {
        this.popup = listPopupWindowHolder;
    }

    @Override // android.database.DataSetObserver
    public final void onChanged() {
        ListPopupWindowHolder listPopupWindowHolder = this.popup;
        // The popup is re-shown only when already visible, so new data relays it out without
        // opening a hidden popup.
        if (listPopupWindowHolder.popupWindow.isShowing()) {
            listPopupWindowHolder.show();
        }
    }

    @Override // android.database.DataSetObserver
    public final void onInvalidated() {
        // Invalidated data closes the popup.
        this.popup.dismiss();
    }
}
