/*
 * Attaches one draw listener to each delivered activity's decor view. Activities are held in a
 * weakly keyed set, so none is registered twice and the set does not keep them alive.
 */
package unnamed;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class DrawListenerRegistry implements ResultListener {
    public final Set activities;
    public volatile boolean released;

    public DrawListenerRegistry() {
        this.activities = Collections.newSetFromMap(new WeakHashMap());
    }

    @Override
    public final void deliver(BaseActivity activity) {
        // Once released is set, every later delivery is ignored. add returns false for an activity
        // already seen, which prevents a second listener.
        if (this.released || !this.activities.add(activity)) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnDrawListener(new DrawListener(this, decorView));
    }
}
