package unnamed;

import android.view.ViewTreeObserver;

import frontier.sonostube.Activity.DiscoveryActivity;

/**
 * Kind 1: holds the discovery page's first frame while the system's starting screen is still
 * pending (a fresh launch), so that screen stays until onSplashGone; then it lets drawing go on and
 * removes itself.
 */
public final class PreDrawHandler implements ViewTreeObserver.OnPreDrawListener {
    public final DiscoveryActivity activity;
    public final byte kind;

    public PreDrawHandler(DiscoveryActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onPreDraw() {
        if (!this.activity.splashGone) {
            return false;
        }
        this.activity.rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
