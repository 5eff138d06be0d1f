/*
 * Forwards action-view expand and collapse events to another listener, passing each platform
 * MenuItem through wrapper.wrap first so the listener receives the wrapped item.
 */
package unnamed;

import android.view.MenuItem;

public final class MenuItemExpandWrapper implements MenuItem.OnActionExpandListener {
    public final MenuItem.OnActionExpandListener listener;
    public final MenuItemWrapper wrapper;

    public MenuItemExpandWrapper(MenuItemWrapper menuItemWrapper, MenuItem.OnActionExpandListener onActionExpandListener) {
        this.wrapper = menuItemWrapper;
        this.listener = onActionExpandListener;
    }

    @Override // android.view.MenuItem.OnActionExpandListener
    public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // The delegate's return value is returned unchanged and decides whether the collapse goes
        // ahead.
        return this.listener.onMenuItemActionCollapse(this.wrapper.wrap(menuItem));
    }

    @Override // android.view.MenuItem.OnActionExpandListener
    public final boolean onMenuItemActionExpand(MenuItem menuItem) {
        // The expand result is passed back the same way, so the delegate can allow or block the
        // expansion.
        return this.listener.onMenuItemActionExpand(this.wrapper.wrap(menuItem));
    }
}
