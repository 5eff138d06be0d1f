/*
 * Looks up views by id inside a HostedFragment's view, and reports whether that view exists yet.
 */
package unnamed;

import android.view.View;

public final class FragmentViewHost extends CommonUtil {
    public final HostedFragment fragment;

    public FragmentViewHost(final HostedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final View getViewAt(final int id) {
        final HostedFragment fragment = this.fragment;
        final View view = fragment.view;
        if (view != null) {
            return view.findViewById(id);
        }
        // When there is no view, TaskDispatcher.throwIllegalState receives a message naming the
        // fragment, and null is returned if that call comes back.
        TaskDispatcher.throwIllegalState(StringFormat2.concat("Fragment ", fragment, " does not have a view"));
        return null;
    }

    @Override
    public final boolean isHeaderVisible() {
        return this.fragment.view != null;
    }
}
