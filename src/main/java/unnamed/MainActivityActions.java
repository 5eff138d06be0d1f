/*
 * Routes MainActivity callbacks to actions, with one action code from the constructor choosing the
 * branch in each callback. Picked-file results go to handlePickedFiles. Dialog events open
 * settings, start or sync Dropbox, or open the store page. Window insets resize the bottom
 * navigation bar, and value() builds a one-line playback status text. The class keeps no state
 * besides the activity and the code, so each instance stands for one action.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class MainActivityActions implements InfoProvider, ActivityResultHandler, InsetsListener, Titled, EventListener {
    public final MainActivity activity;
    /**
     * Branch selector read by both onEvent callbacks. Only 1 and 7 to 13 have their own branches,
     * and every other value takes the defaults.
     */
    public final byte action;

    public MainActivityActions(MainActivity activity, byte actionCode) {
        this.action = actionCode;
        this.activity = activity;
    }

    /**
     * The event must be a PickResult or the cast throws ClassCastException. Code 1 passes false as
     * the third handlePickedFiles argument, and every other code passes true.
     */
    @Override
    public final void onEvent(Object event) {
        MainActivity activity = this.activity;
        boolean inPip = MainActivity.inPictureInPicture;
        PickResult result = (PickResult) event;
        switch (this.action) {
            case 1:
                activity.handlePickedFiles(result.resultCode, result.data, false);
                return;
            default:
                activity.handlePickedFiles(result.resultCode, result.data, true);
        }
    }

    /**
     * Handles a dialog event according to the action code, and the bundle is ignored. Every branch
     * except 8 dismisses the dialog.
     */
    @Override
    public final void onEvent(Dialog2 dialog, Bundle2 bundle) {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 7:
                dialog.dismiss();
                QueueUtil.open(activity);
                return;
            case 8:
                // Opens this app's notification settings page. Any exception, not only a missing
                // activity, leads to posting ActivityTask code 16 on the UI thread instead, and
                // the dialog is left as it is.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    activity.startActivity(intent);
                    return;
                } catch (Exception ex) {
                    ActivityTask task = new ActivityTask(activity, (byte) 16);
                    activity.runOnUiThread(task);
                    return;
                }
            // Codes 9 and 10 differ only in the mode number passed to DialogState.connectDropbox.
            case 9:
                DialogState.connectDropbox(activity, 1);
                dialog.dismiss();
                return;
            case 10:
                DialogState.connectDropbox(activity, 2);
                dialog.dismiss();
                return;
            // Codes 11 and 12 both store the dropbox-checked preference with apply(), which writes
            // asynchronously. Code 11 then sets the syncing flag and starts Dropbox authentication
            // with the app key.
            case 11:
                SharedPreferences.Editor editor1 = AppGlobals.sharedPrefs.edit();
                String drKey1 = activity.getString(R.string.key_dropbox_checked);
                editor1.putBoolean(drKey1, true).apply();

                DialogState.dropboxSyncing =  true;
                String key = activity.getString(R.string.dropbox_app_key);
                MapUtils.startAuthentication(activity, key, AppGlobals.adapter, AppGlobals.requiredPermissions);
                dialog.dismiss();
                return;
            case 12:
                SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                String drKey = activity.getString(R.string.key_dropbox_checked);
                editor.putBoolean(drKey, true).apply();

                // Code 12 skips authentication. It runs the local reload, the Dropbox sync and the
                // refresh scheduling in that order, dismisses the dialog, then posts ActivityTask
                // code 24 on the UI thread.
                DialogState.reloadLocalAsync(activity);
                DialogState.syncDropboxAsync(activity);
                DialogState.scheduleRefresh(activity);
                dialog.dismiss();

                ActivityTask refreshTask = new ActivityTask(activity, (byte) 24);
                activity.runOnUiThread(refreshTask);

                return;
            // Code 13 and the default share one body. It tries the store app's market URI and,
            // only if no activity handles it, opens the web store page.
            case 13:
                try {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=frontier.sonostube"));
                    marketIntent.setFlags(268435456);
                    activity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                    webIntent.setFlags(268435456);
                    activity.startActivity(webIntent);
                }

                dialog.dismiss();
                return;
            default:
                try {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=frontier.sonostube"));
                    marketIntent.setFlags(268435456);
                    activity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=frontier.sonostube"));
                    webIntent.setFlags(268435456);
                    activity.startActivity(webIntent);
                }

                dialog.dismiss();
        }
    }

    /**
     * Sizes the bottom navigation bar to the system insets of type mask 2. The bar is padded by
     * the left, right and bottom inset edges and made taller than the bottom inset by the dimen
     * bar_height. The insets are returned unconsumed, so other views still receive them.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        MainActivity activity = this.activity;
        boolean inPip = MainActivity.inPictureInPicture;
        WindowInsetsImpl impl = windowInsets.mImpl;
        EdgeInsets insets;
        // From API 35 the insets are read ignoring visibility, so the bar keeps its size while the
        // system bars are hidden.
        if (Build.VERSION.SDK_INT >= 35) {
            insets = impl.getInsetsIgnoringVisibility(2);
        } else {
            insets = impl.getInsets(2);
        }

        int left = insets.left;
        int bottom = insets.bottom;
        int right = insets.right;
        // Example: a bottom inset of 48 px and a bar_height of 56 px give a height of 104 px with
        // 48 px of bottom padding.
        int barHeight = bottom + activity.getResources().getDimensionPixelSize(R.dimen.bar_height);
        ViewGroup.LayoutParams layoutParams = activity.bottomNavigation.getLayoutParams();
        // When the height and all three paddings already match, nothing is set. This avoids
        // another layout pass and log line on every repeated inset dispatch.
        if (layoutParams.height == barHeight && activity.bottomNavigation.getPaddingBottom() == bottom && activity.bottomNavigation.getPaddingLeft() == left && activity.bottomNavigation.getPaddingRight() == right) {
            return windowInsets;
        } else {
            View navView = activity.bottomNavigation;
            navView.setPadding(left, activity.bottomNavigation.getPaddingTop(), right, bottom);
            layoutParams.height = barHeight;
            activity.bottomNavigation.setLayoutParams(layoutParams);
            String message = "Nav: the tab bar takes the system's navigation area (" + bottom + " px)";
            ConcurrentHashMap registry = LogRegistry.entries;
            Logger3.d(message);
            return windowInsets;
        }
    }

    /**
     * Returns "not opened" until AppGlobals.isLoaded is set and the activity has a video player.
     * Otherwise it joins state, source, position, picture size, stream and sync parts with commas.
     */
    @Override
    public final String value() {
        MainActivity main = this.activity;
        if (AppGlobals.isLoaded && main.videoPlayer != null) {
            String his = "";
            // Label mapping: VideoPlayer.isLoading() gives "playing", otherwise isPlaybackActive()
            // gives "waiting to play", and otherwise "paused".
            if (VideoPlayer.isLoading()) {
                his = his + "playing";
            } else {
                VideoPlayer player = main.videoPlayer;
                if (player.isPlaybackActive()) {
                    his = his + "waiting to play";
                } else {
                    his = his + "paused";
                }
            }

            // The YouTube label is shown only when minItems is exactly 1 and a YouTube source
            // exists. Otherwise the primary player is shown if there is one, and nothing when
            // neither applies.
            if (AppGlobals.minItems == 1 && AppGlobals.youtubeSource != null) {
                his = StringFormat2.newBuilder(his, ", YT ").append(AppGlobals.youtubeSource.label).toString();
            } else if (AppGlobals.primaryPlayer != null) {
                his = StringFormat.appendToString(StringFormat2.newBuilder(his, ", a file ("), AppGlobals.primaryPlayer.player, ")");
            }

            // Both positions are milliseconds, printed as whole seconds with Locale.US. For
            // example, playbackPosition 61400 and lastSeekPosition 200000 give ", at 61 s of 200
            // s".
            his = his + String.format(Locale.US, ", at %.0f s of %.0f s", (double)main.playbackPosition / 1000.0, (double)main.lastSeekPosition / 1000.0);
            his = StringFormat2.newBuilder(his, ", picture ").append(main.videoPlayer.videoWidth + "x" + main.videoPlayer.videoHeight).toString();
            if (AppGlobals.leftPanel != null) {
                his = StringFormat2.newBuilder(his, ", stream ").append(AppGlobals.leftPanel.description).toString();
            }

            if (main.statusUpdater != null) {
                StringBuilder syncBuilder = StringFormat2.newBuilder(his, ", sync ");

                // Codes 1 to 4 map to names, and any other value prints "null". When a status
                // updater exists, its sync part ends the text.
                int miniVal = main.statusUpdater.getState();
                String syncState;
                switch (miniVal) {
                    case 1:
                        syncState = "UNKNOWN";
                        break;
                    case 2:
                        syncState = "PAUSED";
                        break;
                    case 3:
                        syncState = "SYNCING";
                        break;
                    case 4:
                        syncState = "IN_SYNC";
                        break;
                    default:
                        syncState = "null";
                        break;
                }
                return syncBuilder.append(syncState).toString();
            }

            return his;
        } else {
            return "not opened";
        }
    }

}
