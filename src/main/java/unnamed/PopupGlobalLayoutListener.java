/*
 * Global-layout callback that keeps a popup in step with its anchor after a layout pass; mode
 * selects the kind of target. Mode 3 always unregisters on its first call, and mode 0 unregisters
 * when the spinner has a ViewTreeObserver. The other modes stay registered: on each pass they
 * dismiss the popup when the anchor is gone or hidden, and otherwise show it again so it follows
 * the new layout.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public final class PopupGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final byte mode;
    public final Object target;

    public PopupGlobalLayoutListener(Object obj, byte b) {
        this.mode = b;
        this.target = obj;
    }

    @Override
    public final void onGlobalLayout() {
        byte b = this.mode;
        Object obj = this.target;
        switch (b) {
            case 0:
                CompatSpinner spinner = (CompatSpinner) obj;
                if (!spinner.getInternalPopup().isShowing()) {
                    // Opens the spinner's popup once layout has run, unless it is already showing,
                    // passing the spinner's text direction and alignment.
                    spinner.popup.show(spinner.getTextDirection(), spinner.getTextAlignment());
                }
                ViewTreeObserver viewTreeObserver = spinner.getViewTreeObserver();
                if (viewTreeObserver != null) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                    return;
                }
                return;
            case 1:
                SpinnerPopupWindow spinnerPopupWindow = (SpinnerPopupWindow) obj;
                View view = spinnerPopupWindow.spinner;
                // getGlobalVisibleRect fills tempRect and returns false when no part of the
                // spinner is visible. A detached or fully hidden spinner therefore dismisses the
                // popup instead of updating it.
                if (!view.isAttachedToWindow() || !view.getGlobalVisibleRect(spinnerPopupWindow.tempRect)) {
                    spinnerPopupWindow.dismiss();
                    return;
                } else {
                    spinnerPopupWindow.updateLayout();
                    spinnerPopupWindow.show();
                    return;
                }
            case 2:
                CascadingPopup cascadingPopup = (CascadingPopup) obj;
                ArrayList showingMenus = cascadingPopup.showingMenus;
                // Acts only while the popup is showing, has at least one menu, and the first
                // menu's frame is not modal.
                if (cascadingPopup.isShowing() && showingMenus.size() > 0 && !((ResultHolder) showingMenus.get(0)).frame.modal) {
                    View view2 = cascadingPopup.shownAnchor;
                    if (view2 == null || !view2.isShown()) {
                        cascadingPopup.dismiss();
                        return;
                    }
                    int size = showingMenus.size();
                    // Every open menu frame is shown again in order, so each one follows the new
                    // layout.
                    for (int index = 0; index < size; index++) {
                        ((ResultHolder) showingMenus.get(index)).frame.show();
                    }
                    return;
                }
                return;
            case 3:
                Dialog2 dialog2 = (Dialog2) obj;
                // Unregisters first, so this body runs once per registration.
                dialog2.anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (dialog2.layoutMode == 2) {
                    int position = dialog2.config.position;
                    if (position >= 0) {
                        // Only layout mode 2 with a non-negative configured position posts a
                        // PositionRunnable. Posting runs it after the current layout pass rather
                        // than inside it.
                        dialog2.anchorView.post(new PositionRunnable(this, position, (byte) 2));
                        return;
                    }
                    return;
                }
                return;
            default:
                SimpleMenuPopup menuPopup = (SimpleMenuPopup) obj;
                ListPopupWindowHolder listPopupWindowHolder = menuPopup.popup;
                // A modal popup is left alone. Otherwise the single list popup is dismissed or
                // shown again by the same anchor test as mode 2.
                if (menuPopup.isShowing() && !listPopupWindowHolder.modal) {
                    View view3 = menuPopup.shownAnchor;
                    if (view3 == null || !view3.isShown()) {
                        menuPopup.dismiss();
                        return;
                    } else {
                        listPopupWindowHolder.show();
                        return;
                    }
                }
                return;
        }
    }
}
