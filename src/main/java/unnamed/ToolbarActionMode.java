/*
 * Runs an action mode inside a WindowActionBar's context view. It owns a MenuBuilder whose
 * callback is itself, so item selections and menu closes come back here and go on to the
 * ActionModeCallback. Title, subtitle and custom view are read from and written to the context
 * view. finish acts only while this mode is the bar's current one, and it nulls the callback;
 * after that, selections return false and onCloseMenu does nothing.
 */
package unnamed;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public final class ToolbarActionMode extends ActionModeBase implements MenuPresenterCallback {
    public final Context context;
    public final MenuBuilder menu;
    public final WindowActionBar actionBar;
    public ActionModeCallback callback;
    /**
     * Held weakly, so getCustomView returns null once the view is collected or if none was set.
     */
    public WeakReference customViewRef;

    public ToolbarActionMode(WindowActionBar actionBar, Context context, ActionModeCallback callback) {
        this.actionBar = actionBar;
        this.context = context;
        this.callback = callback;
        MenuBuilder menu = new MenuBuilder(context);
        menu.showAsActionIfRoom = true;
        this.menu = menu;
        menu.callback = this;
    }

    @Override
    public final void finish() {
        WindowActionBar actionBar = this.actionBar;
        // Acts only for the bar's current mode; because finish clears actionMode, a repeat call
        // does nothing.
        if (actionBar.actionMode == this) {
            // Without deferDestroy, the callback is destroyed now; otherwise this mode and its
            // callback go into the bar's deferred fields instead.
            if (!actionBar.deferDestroy) {
                this.callback.onDestroyActionMode(this);
            } else {
                actionBar.deferredActionMode = this;
                actionBar.deferredCallback = this.callback;
            }

            this.callback = null;
            actionBar.animateToMode(false);
            ActionBarContextView contextView = actionBar.contextView;
            if (contextView.q == null) {
                contextView.e();
            }

            actionBar.overlayLayout.setHideOnContentScrollEnabled(actionBar.hideOnContentScroll);
            // Cleared last; invalidate checks this field, which keeps it from calling the now-null
            // callback.
            actionBar.actionMode = null;
        }
    }

    @Override
    public final View getCustomView() {
        return this.customViewRef != null ? (View)this.customViewRef.get() : null;
    }

    @Override
    public final MenuBuilder getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        return new SupportMenuInflater(this.context);
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.actionBar.contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.actionBar.contextView.getTitle();
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // The callback's delegate is cast to ActionModeListener; after finish, the null callback
        // makes this return false.
        return this.callback != null ? ((ActionModeListener)this.callback.delegate).onActionItemClicked(this, item) : false;
    }

    @Override
    public final void invalidate() {
        if (this.actionBar.actionMode == this) {
            // Item updates stay suspended while the callback prepares the menu, and the finally
            // block resumes them even if the callback throws.
            this.menu.suspendItemUpdates();

            try {
                this.callback.onPrepareActionMode(this, this.menu);
            } finally {
                this.menu.resumeItemUpdates();
            }

        }
    }

    @Override
    public final boolean isTitleOptional() {
        return this.actionBar.contextView.y;
    }

    @Override
    public final void setCustomView(View view) {
        this.actionBar.contextView.setCustomView(view);
        this.customViewRef = new WeakReference(view);
    }

    @Override
    public final void setSubtitle(int resId) {
        // Resolves the string through the action bar's context, not this mode's own context field.
        this.setSubtitle(this.actionBar.context.getResources().getString(resId));
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
        this.actionBar.contextView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int resId) {
        this.setTitle(this.actionBar.context.getResources().getString(resId));
    }

    @Override
    public final void setTitle(CharSequence title) {
        this.actionBar.contextView.setTitle(title);
    }

    @Override
    public final void setTitleOptional(boolean titleOptional) {
        // The flag is stored in the base class's active field as well as passed to the context
        // view.
        super.active = titleOptional;
        this.actionBar.contextView.setTitleOptional(titleOptional);
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu) {
        if (this.callback != null) {
            // Reprepares the menu, then shows the overflow menu through contextView.j when one is
            // present.
            this.invalidate();
            OverflowMenuPresenter presenter = this.actionBar.contextView.j;
            if (presenter != null) {
                presenter.showOverflowMenu();
            }

        }
    }
}
