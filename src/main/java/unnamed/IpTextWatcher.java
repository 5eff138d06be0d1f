package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import frontier.sonostube.Activity.DiscoveryActivity;

/**
 * Watches one of the four address fields (index 0 to 3) of the discovery page: once a field holds
 * three digits, the cursor moves on to the next one.
 */
public final class IpTextWatcher implements TextWatcher {
    public final DiscoveryActivity activity;
    public final byte index;

    public IpTextWatcher(DiscoveryActivity activity, byte index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void afterTextChanged(Editable text) {
        EditText[] fields = {activity.ip1Input, activity.ip2Input, activity.ip3Input, activity.ip4Input};
        if (text.length() >= 3 && index < 3 && fields[index].hasFocus()) {
            fields[index + 1].requestFocus();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
