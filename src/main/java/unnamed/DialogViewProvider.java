/*
 * Looks up views for a dialog fragment, deferring to the parent host when the parent's header
 * check is true and otherwise searching the fragment's dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class DialogViewProvider extends CommonUtil {
  public final DialogFragment host;
  public final FragmentViewHost parent;

  public DialogViewProvider(DialogFragment dialogFragment, FragmentViewHost fragmentViewHost) {
    this.host = dialogFragment;
    this.parent = fragmentViewHost;
  }

  @Override
  public final View getViewAt(int i) {
    FragmentViewHost fragmentViewHost = this.parent;
    if (fragmentViewHost.isHeaderVisible()) {
      return fragmentViewHost.getViewAt(i);
    }
    Dialog dialog = this.host.disposableKey;
    // With no dialog, lookup returns null instead of throwing.
    if (dialog != null) {
      return dialog.findViewById(i);
    }
    return null;
  }

  @Override
  public final boolean isHeaderVisible() {
    // True when the parent reports true or the fragment's view has been destroyed.
    return this.parent.isHeaderVisible() || this.host.viewDestroyed;
  }
}
