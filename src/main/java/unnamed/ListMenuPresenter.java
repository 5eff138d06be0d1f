/*
 * Shows a menu as a list and handles its taps and submenus. attachMenu stores the menu that
 * onItemClick later acts on, and both attachMenu and updateMenuView refresh the list by notifying
 * the adapter when one exists. A submenu with visible items opens in a dialog driven by a new
 * child presenter whose callback is a dialog helper. The expanded view's hierarchy state is saved
 * to and restored from a Bundle under one key.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.view.menu.ExpandedMenuView;

public final class ListMenuPresenter implements MenuPresenterContract, AdapterView.OnItemClickListener {
    public Context context;
    public LayoutInflater inflater;
    public ExpandedMenuView menuView;
    public MenuPresenterCallback callback;
    public MenuListAdapter adapter;
    public MenuBuilder menu;

    public ListMenuPresenter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final void attachMenu(Context context, MenuBuilder menu) {
        // The given context, and an inflater if none exists, are taken only when a context is
        // already held; the menu is stored in every case.
        if (this.context != null) {
            this.context = context;
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(context);
            }
        }

        this.menu = menu;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public final void onMenuClosed(MenuBuilder menu, boolean allMenusClosing) {
        if (this.callback != null) {
            this.callback.onMenuClosed(menu, allMenusClosing);
        }

    }

    @Override
    public final void setCallback(MenuPresenterCallback callback) {
        throw null;
    }

    @Override
    public final boolean flagActionItems() {
        return false;
    }

    @Override
    public final void updateMenuView(boolean cleared) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public final boolean onSubMenuSelected(SubMenuModel subMenu) {
        // A submenu with no visible items opens nothing and reports false to the caller.
        if (!subMenu.hasVisibleItems()) {
            return false;
        } else {
            Context menuContext;
            SubMenuDialogHelper helper;
            (helper = new SubMenuDialogHelper()).menu = subMenu;
            menuContext = subMenu.context;
            DialogBuilder builder;
            DialogParams params;
            // The child presenter is built on the dialog builder's context and reports back to the
            // helper, which also serves as the click, key and dismiss listener for the dialog.
            ListMenuPresenter presenter = new ListMenuPresenter((builder = new DialogBuilder(menuContext)).getContext());
            (helper).presenter = presenter;
            (presenter).callback = helper;
            subMenu.addMenuPresenter(presenter, menuContext);
            ListMenuPresenter helperPresenter = (helper).presenter;
            // The adapter is created lazily here so the dialog params hold the same adapter object
            // the child presenter notifies.
            if(helperPresenter.adapter == null) {
                (helperPresenter).adapter = new MenuListAdapter(helperPresenter);
            }

            params = builder.params;
            params.adapter = helperPresenter.adapter;
            params.onClickListener = helper;
            View headerView;
            // A custom header view replaces the title; only without one are the header icon and
            // title used.
            if ((headerView = subMenu.headerView) != null) {
                params.customTitleView = headerView;
            } else {
                params.icon = subMenu.headerIcon;
                builder.setTitle(subMenu.headerTitle);
            }

            params.onKeyListener = helper;
            (helper).dialog = builder.create();
            (helper).dialog.setOnDismissListener(helper);
            WindowManager.LayoutParams attributes;
            (attributes = (helper).dialog.getWindow().getAttributes()).type = 1003;
            attributes.flags |= 131072;
            (helper).dialog.show();
            MenuPresenterCallback currentCallback;
            // This presenter's own callback hears about the opened submenu only after the dialog
            // is shown.
            if ((currentCallback = this.callback) != null) {
                currentCallback.onSubMenuOpened(subMenu);
            }

            return true;
        }
    }

    @Override
    public final boolean expandItem(MenuItemEntry item) {
        return false;
    }

    @Override
    public final boolean collapseItem(MenuItemEntry item) {
        return false;
    }

    @Override
    public final int getId() {
        return 0;
    }

    @Override
    public final Parcelable saveState() {
        if (this.menuView == null) {
            return null;
        } else {
            // saveHierarchyState fills the sparse array keyed by view id, and restoreState reads
            // it back under the same key.
            Bundle state = new Bundle();
            SparseArray<Parcelable> viewStates = new SparseArray<>();
            ExpandedMenuView view;
            if ((view = this.menuView) != null) {
                view.saveHierarchyState(viewStates);
            }

            state.putSparseParcelableArray("android:menu:list", viewStates);
            return state;
        }
    }

    @Override
    public final void restoreState(Parcelable state) {
        SparseArray viewStates;
        // The state is cast to Bundle, so only what saveState produced fits here; a missing array
        // leaves the view as it is.
        if ((viewStates = ((Bundle)state).getSparseParcelableArray("android:menu:list")) != null) {
            this.menuView.restoreHierarchyState(viewStates);
        }

    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row position is mapped to its item through the adapter and performed on the attached
        // menu with this presenter and no flags.
        this.menu.performItemAction(this.adapter.getItem(position), this, 0);
    }
}
