/*
 * Dialog button handler that records a skip preference and closes the dialog. actionType 0 sets
 * the skip-app-check key and then starts the notification check; any other value sets the
 * skip-notification-check key only.
 */
package unnamed;

import android.content.SharedPreferences;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import frontier.sonostube.Program;

public final class SkipCheckClickListener implements EventListener {
    public final MainActivity activity;
    public final byte actionType;
    public final SharedPreferences.Editor editor;

    public SkipCheckClickListener(final SharedPreferences.Editor editor, final MainActivity activity, final byte actionType) {
        this.actionType = actionType;
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public final void onEvent(final MaterialDialog dialog2, final DialogAction bundle2) {
        final byte actionType = this.actionType;
        switch (actionType) {
            case 0:
                this.editor.putBoolean(activity.getString(R.string.key_skip_app_check), true);
                // apply updates the preferences in memory at once and writes them to disk in the
                // background.
                this.editor.apply();
                dialog2.dismiss();
                // Runs after dismiss, chaining the app check into the notification check.
                Program.startNotificationCheckIntent(activity);
                break;
            default:
                this.editor.putBoolean(activity.getString(R.string.key_skip_notification_check), true);
                this.editor.apply();
                dialog2.dismiss();
                break;
        }
    }
}
