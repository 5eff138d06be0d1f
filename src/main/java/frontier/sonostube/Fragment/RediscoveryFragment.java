package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosRegistryListener;
import frontier.sonostube.Utils;

/**
 * Finds the Sonos system on the network again, as at start: UPnP discovery takes the first Sonos
 * player found and loads the rooms from it. The dialog shows until that is done.
 */
public class RediscoveryFragment extends BaseDialogFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkFound = new Runnable() {
        @Override
        public void run() {
            if (Utils.mainDevice != null && !Utils.sonosing) {
                activity.showToast(R.string.sonostube_sonos_system_updated);
                dismissAllowingStateLoss();
            } else handler.postDelayed(this, 500);
        }
    };

    public static RediscoveryFragment newInstance() {
        return new RediscoveryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Discovery starts over only when no search is running; it retries until a player is
        // found.
        if (!Utils.sonosing) {
            Utils.mainDevice = null;
            new SonosRegistryListener(activity).discoverSonos();
        }
        handler.post(checkFound);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
        return new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(R.string.sonostube_searching_sonos)
                .progress(true, 0)
                .negativeText(R.string.sonostube_close)
                .negativeColorRes(R.color.red)
                .build();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkFound);
        super.onDestroy();
    }
}
