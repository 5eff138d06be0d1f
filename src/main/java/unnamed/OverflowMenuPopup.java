/*
 * Menu popup for an action-menu presenter, built either for the main overflow menu (menuType 1) or
 * for a submenu (menuType 0). Both constructors store the presenter's popupCallback in the
 * inherited field and also give it to any popup the base has already built. dismiss clears the
 * presenter's matching references before the base dismisses.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import frontier.sonostube.R;

public final class OverflowMenuPopup extends MenuHelper {
    public final byte menuType;
    public final l2 presenter;

    public OverflowMenuPopup(l2 presenter, Context context, x31 menu, View anchorView) {
        super(
                R.attr.actionOverflowMenuStyle,
                0,
                menu,
                context,
                anchorView,
                true);
        this.menuType = 1;
        this.presenter = presenter;
        gravity = Gravity.END;
        // Stored in the inherited callback field and also handed to an existing popup, so both
        // report to the same presenter callback.
        MenuCallback presenterCallback = (MenuCallback) (callback = presenter.popupCallback);
        MenuPopupBase menuPopup = this.popup;
        if (menuPopup != null) {
            menuPopup.setCallback(presenterCallback);
        }
    }

    public OverflowMenuPopup(l2 presenter, Context context, e32 subMenu, View anchorView) {
        super(
                R.attr.actionOverflowMenuStyle,
                0,
                subMenu,
                context,
                anchorView,
                false);
        this.menuType = 0;
        this.presenter = presenter;
        // without flag 32 on the item, anchor to the overflow button or else the host view
        int itemShowFlags = subMenu.item.flags & 32;
        if (itemShowFlags != 32) {
            View anchor = presenter.overflowAnchor;
            // When the presenter has no overflowAnchor, the host view is used instead.
            this.anchorView = anchor == null ? (View) presenter.hostView : anchor;
        }
        MenuCallback presenterCallback = (MenuCallback) (callback = presenter.popupCallback);
        MenuPopupBase menuPopup = this.popup;
        if (menuPopup != null) {
            menuPopup.setCallback(presenterCallback);
        }
    }

    @Override
    public final void dismiss() {
        switch (menuType) {
            case 0:
                // Clearing subMenuPopup and openSubMenuId leaves the presenter with no record of
                // an open submenu.
                presenter.subMenuPopup = null;
                presenter.openSubMenuId = 0;
                super.dismiss();
                break;
            default:
                // Closing the main overflow calls c(true) on the presenter's menu when one is set,
                // then clears overflowPopup.
                l2 actionMenuPresenter = presenter;
                x31 menu = actionMenuPresenter.menu;
                if (menu != null) {
                    menu.c(true);
                }
                actionMenuPresenter.overflowPopup = null;
                super.dismiss();
        }
    }
}
