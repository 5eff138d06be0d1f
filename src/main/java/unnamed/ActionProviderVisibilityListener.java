/*
 * Passes an ActionProvider's visibility change on to the menu. When a menu item reference is
 * attached, the owning MenuBuilder is flagged stale and then told its items changed.
 */
package unnamed;

import android.view.ActionProvider;

public final class ActionProviderVisibilityListener implements ActionProvider.VisibilityListener {
    public final ActionProvider provider;
    public TrialTask menuItemRef;

    public ActionProviderVisibilityListener(MenuItemWrapper wrapper, ActionProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void onActionProviderVisibilityChanged(boolean isVisible) {
        TrialTask menuItemRef = this.menuItemRef;
        // The constructor leaves menuItemRef null, so callbacks do nothing until a caller assigns
        // it.
        if (menuItemRef != null) {
            MenuItemImpl menuItemImpl = (MenuItemImpl) menuItemRef.item;
            MenuBuilder menuBuilder = menuItemImpl.menu;
            menuBuilder.itemsStale = true;
            menuBuilder.onItemsChanged(true);
        }
    }
}
