/*
 * Searches a view tree depth-first for a view that handles an unhandled key. Only views that are
 * keys of listenerMap are looked at, so an unregistered view stops the search in its subtree; a
 * result found in a child is returned at once.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import frontier.sonostube.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyDispatcher {
    public static final ArrayList pendingListeners = new ArrayList<>();
    public WeakHashMap listenerMap;
    public SparseArray listenerArray;
    public WeakReference rootRef;

    // Searches a registered view's children first, last child first, then the view's own
    // unhandled-key listeners.
    public final View dispatchUnhandledKey(View view) {
        WeakHashMap weakHashMap = this.listenerMap;
        // A null map, or a view that is not in it, gives null without looking at the view's
        // children.
        if (weakHashMap != null && weakHashMap.containsKey(view)) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are checked from last to first; by default a ViewGroup draws its last
                // child on top, so the topmost child is asked first.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View childDispatched = dispatchUnhandledKey(group.getChildAt(i));
                    if (childDispatched != null)
                        return childDispatched;
                }
            }
            ArrayList arrayList = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
            if (arrayList != null) {
                int i = arrayList.size() - 1;
                if (i >= 0)
                    throw StringFormat2.elementError(i, arrayList);
            }
        }
        return null;
    }
}
