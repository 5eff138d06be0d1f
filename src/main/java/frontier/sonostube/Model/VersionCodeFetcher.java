/*
 * Checks a store listing for a version newer than Utils.appVer in the background and, if one is
 * found, shows a dialog that sends the user to the store. doInBackground scrapes the version text.
 * onPostExecute validates it, falling back to Utils.latestVersion when the scraped text is
 * unusable, and builds the dialog on the activity held here. The dialog's update button opens the
 * store app for the current Utils.billingStore, or the store's web page when no app can handle the
 * link.
 */
package frontier.sonostube.Model;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.concurrent.atomic.AtomicReference;

import org.jsoup.Jsoup;

public class VersionCodeFetcher extends AsyncTask<Void, String, String> {

    /**
     * Holds the activity that builds and launches the dialog; it is read again in onPostExecute,
     * and no dialog is shown when it is null.
     */
    private final AtomicReference<MainActivity> activityAtomicReference = new AtomicReference<>();

    public VersionCodeFetcher(MainActivity activity) {
        super();
        activityAtomicReference.set(activity);
    }

    @Override
    protected String doInBackground(Void... voids) {
        String newVersion = null;
        try {
            // Fetches the listing with a 30 second timeout and a desktop browser user agent, then
            // takes the text of the element that follows the Current Version label.
            newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=frontier.sonostube")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select(".hAyfc .BgcNfc:containsOwn(Current Version) + .htlgb.htlgb")
                    .first()
                    .text();
        } catch (Exception ignored) {
        }

        // Any exception, such as a timeout or first() finding no match, is swallowed, so null is
        // returned and onPostExecute uses the fallback.
        return newVersion;
    }

    @Override
    protected void onPostExecute(String newVersion) {
        super.onPostExecute(newVersion);

        // The text must be digits and dots with no leading, trailing or doubled dot. 2.10.3
        // passes, while .2, 2. and 2..3 fail. A failed check compares Utils.latestVersion instead
        // of the scraped text.
        if (newVersion == null || !newVersion.matches("[.0-9]+") || newVersion.startsWith(".") || newVersion.endsWith(".") || newVersion.contains("..")) {
            // The dialog appears only when appVer is non-empty and Program.compareVersion returns
            // above zero for the candidate against appVer.
            if (!(Utils.appVer.equals("") || Program.compareVersion(Utils.latestVersion, Utils.appVer) <= 0)) {
                // Title, background and body colours follow Utils.darkMode.
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int color = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                MainActivity activity = activityAtomicReference.get();
                if (activity != null) {
                    // The user can leave the dialog only through its buttons: autoDismiss is off
                    // and it is not cancelable, so each handler calls dismiss itself.
                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(color)
                            .title(R.string.app_name)
                            .content(String.format(activity.getString(R.string.sonostube_update), Utils.latestVersion))
                            .positiveText(R.string.sonostube_update_app)
                            .negativeText(R.string.sonostube_cancel)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                // For each billing store, a store-app link is tried first; if no
                                // installed app handles it, ActivityNotFoundException leads to the
                                // same listing as a web link. A billingStore matching neither
                                // value just closes the dialog.
                                if (Utils.billingStore == Utils.BillingStore.Google) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=frontier.sonostube"));
                                        // NEW_TASK lets the store open in its own task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }
                                } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("amzn://apps/android?p=frontier.sonostube"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonostube"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }
                                }

                                // dismiss runs after the intent is started, whichever store branch
                                // ran.
                                dialog.dismiss();
                            })
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show());
                }
            }

            // Returning here keeps the scraped value, already known to be unusable, out of the
            // comparison below.
            return;
        }

        // Same test as above, now with the scraped version; the dialog below matches the fallback
        // one apart from the version it names.
        if (!(Utils.appVer.equals("") || Program.compareVersion(newVersion, Utils.appVer) <= 0)) {
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int color = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            MainActivity activity = activityAtomicReference.get();
            if (activity != null) {
                activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(color)
                        .title(R.string.app_name)
                        .content(String.format(activity.getString(R.string.sonostube_update), newVersion))
                        .positiveText(R.string.sonostube_update_app)
                        .negativeText(R.string.sonostube_cancel)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive((dialog, which) -> {
                            // Store routing matches the fallback dialog: the app link first, and
                            // the web page on ActivityNotFoundException.
                            if (Utils.billingStore == Utils.BillingStore.Google) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=frontier.sonostube"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("amzn://apps/android?p=frontier.sonostube"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=frontier.sonostube"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            }

                            dialog.dismiss();
                        })
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show());
            }
        }
    }
}
