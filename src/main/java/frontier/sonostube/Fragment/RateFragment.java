/*
 * Shows the rate request in colours that follow dark mode. Accepting it marks the app as reviewed,
 * in memory and in the preferences under a key that includes the app version, then opens the store
 * page, falling back to the web page.
 */
package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

/**
 * Asks the user to rate the app. Rating opens the app's page in the store it was bought from and
 * is remembered for this app version (key_review + appVer), so the prompt does not come back.
 */
public class RateFragment extends BaseDialogFragment {

    public static RateFragment newInstance() {
        return new RateFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title, background and body colours are swapped for dark mode.
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
        return new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(R.string.sonostube_rate_request)
                .positiveText(R.string.sonostube_OK)
                .onPositive((dialog, which) -> rate())
                .negativeText(R.string.sonostube_cancel)
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .build();
    }

    private void rate() {
        // Marked as reviewed before the page opens, so it holds even if opening fails.
        Utils.reviewed = true;
        // Because the key includes Utils.appVer, each version keeps its own flag.
        Utils.sharedPref.edit().putBoolean(getString(R.string.key_review) + Utils.appVer, true).apply();

        // Amazon builds open that store; any other billing store opens Google Play.
        boolean amazon = Utils.billingStore == Utils.BillingStore.Amazon;
        try {
            openPage(amazon ? "amzn://apps/android?p=frontier.sonostube" : "market://details?id=frontier.sonostube");
        } catch (ActivityNotFoundException ex) {
            openPage(amazon ? "https://www.amazon.com/gp/mas/dl/android?p=frontier.sonostube"
                    : "https://play.google.com/store/apps/details?id=frontier.sonostube");
        }
    }

    private void openPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK starts the store page in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
