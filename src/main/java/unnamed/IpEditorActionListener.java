package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import frontier.sonostube.Activity.DiscoveryActivity;

/**
 * Kind 0: the keyboard's Done key on the last address field tries the typed address, as the
 * search button does.
 */
public final class IpEditorActionListener implements TextView.OnEditorActionListener {
    public final DiscoveryActivity activity;
    public final byte kind;

    public IpEditorActionListener(DiscoveryActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        this.activity.discoverAgain(view);
        return true;
    }
}
