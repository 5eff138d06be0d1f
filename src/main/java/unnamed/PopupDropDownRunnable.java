/*
 * One runnable with two jobs for a list popup, picked by type: type 0 hides the list selection and
 * asks for a new layout, and any other type shows the popup again with input method mode 2.
 */
package unnamed;

import android.view.View;

public final class PopupDropDownRunnable implements Runnable {
    public final byte type;
    public final ListPopupWindowHolder popup;

    public PopupDropDownRunnable(ListPopupWindowHolder listPopupWindow, byte type) {
        this.type = type;
        this.popup = listPopupWindow;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.type;
        ListPopupWindowHolder listPopupWindowHolder = this.popup;
        switch (type) {
            case 0:
                ExpandableListHost expandableListHost = listPopupWindowHolder.listView;
                if (expandableListHost != null) {
                    expandableListHost.setListSelectionHidden(true);
                    expandableListHost.requestLayout();
                    return;
                }
                return;
            default:
                View view = listPopupWindowHolder.listView;
                // Returns early when the list is missing or detached, already shows every item, or
                // shows more children than maxVisibleItems.
                if (view == null || !view.isAttachedToWindow() || listPopupWindowHolder.listView.getCount() <= listPopupWindowHolder.listView.getChildCount() || listPopupWindowHolder.listView.getChildCount() > listPopupWindowHolder.maxVisibleItems) {
                    return;
                }
                listPopupWindowHolder.popupWindow.setInputMethodMode(2);
                listPopupWindowHolder.show();
                return;
        }
    }
}
