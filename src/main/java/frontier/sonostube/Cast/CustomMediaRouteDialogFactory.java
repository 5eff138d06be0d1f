/*
 * Dialog factory whose controller fragment is a CustomMediaRouteControllerDialogFragment;
 * getDefault returns one shared instance built when the class loads, so callers need not create
 * their own.
 */
package frontier.sonostube.Cast;

import androidx.mediarouter.app.MediaRouteDialogFactory;

public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {

    private static final CustomMediaRouteDialogFactory sDefault = new CustomMediaRouteDialogFactory();

    public static CustomMediaRouteDialogFactory getDefault() {

        return sDefault;
    }

    @Override
    public CustomMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {

        return new CustomMediaRouteControllerDialogFragment();
    }
}
