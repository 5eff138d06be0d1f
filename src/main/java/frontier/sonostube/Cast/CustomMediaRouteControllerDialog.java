/*
 * Media-route controller dialog whose media control area is replaced by the fragment_custom_cast
 * layout, inflated without a parent; CustomMediaRouteControllerDialogFragment creates it.
 */
package frontier.sonostube.Cast;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import frontier.sonostube.R;

public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {
    CustomMediaRouteControllerDialog(Context context) {

        super(context);
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {

        return getLayoutInflater().inflate(R.layout.fragment_custom_cast, null);
    }
}
