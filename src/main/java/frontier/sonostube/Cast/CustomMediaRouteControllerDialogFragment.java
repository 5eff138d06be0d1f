/*
 * Supplies the dialog for the media-route controller fragment: a CustomMediaRouteControllerDialog
 * with volume control disabled before it is returned, so the fragment never shows that dialog's
 * volume control.
 */
package frontier.sonostube.Cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class CustomMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {

        CustomMediaRouteControllerDialog dialog = new CustomMediaRouteControllerDialog(context);

        dialog.setVolumeControlEnabled(false);

        return dialog;
    }
}
