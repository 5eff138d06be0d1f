/*
 * Builds and runs the app's settings screen. Each control starts from a shared static in Utils,
 * and each change writes that static back and saves it to Utils.sharedPref; some changes also act
 * on speakers, the player, the theme or the language. A sleep timer counts down whole minutes with
 * a java.util.Timer whose task posts to a Handler, and it can lower the volume a little each
 * minute before stopping playback at the end. Dropbox push and pull copy three library files
 * between external storage and the account on worker threads. A Dropbox client comes from a saved
 * token, a sign-in that has just finished, or a new sign-in that onResume completes. Theme,
 * language and reset changes rebuild this fragment by detaching and reattaching it, and the scroll
 * position is kept in Utils across rebuilds.
 */
package frontier.sonostube.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.MediaType.MediaTypeAdapter;
import frontier.sonostube.Model.TypefaceSpan;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps view references so the timer task and the reset dialog can update controls after
 * onCreateView. sleepTime and the timer live on the fragment instance, and detach/attach recreates
 * the views but not the instance, so a running countdown survives a theme or language rebuild.
 */
public class SettingsFragment extends BaseFragment {
    /**
     * Built once in onCreate so every rebuilt view reuses the same adapter. The reset action calls
     * updateData on it after setting the preferred media type back to auto.
     */
    private MediaTypeAdapter mediaTypeAdapter = null;
    /**
     * Source of the scroll offsets that onDestroyView and onSaveInstanceState store in
     * Utils.settingsScrollPosition.
     */
    private NestedScrollView scrollView = null;

    /**
     * Index 0 to 5 selects Off, 15, 30, 45, 60 or 120 minutes. The countdown also moves it when
     * sleepTime reaches one of those marks.
     */
    private NumberPicker npSleepTimber = null;
    private SeekBar sbVideoDelay = null;
    private TextView tvVideoDelayNumber = null;
    private Switch swDevolume = null;
    private Switch swAdvancedSync = null;
    private Switch swPauseCall = null;
    private Switch swDarkMode = null;
    private Switch swEnglishUI = null;
    private Switch swDisableAlarm = null;
    private Switch swEnablePIP = null;

    /**
     * Created without a looper argument, so it posts to the thread that constructs the fragment.
     * The timer task posts its work here instead of running it on the Timer's own thread, because
     * that work touches views and the player.
     */
    private final Handler hUpdate = new Handler();
    /**
     * Non-null only while a countdown runs; stopUpdateSleepTime cancels it and clears it together
     * with ttUpdate.
     */
    private Timer tUpdate = null;
    private TimerTask ttUpdate = null;

    /**
     * Minutes left on the sleep timer, or 0 when it is off. The picker sets it, and the timer task
     * lowers it by one each minute.
     */
    private int sleepTime = 0;

    /**
     * Set just before a Dropbox sign-in flow starts for a push or a pull, so that onResume, which
     * runs when the user returns, knows which action to continue.
     */
    private volatile boolean bDropboxPushRequested = false;
    private volatile boolean bDropboxPullRequested = false;

    /**
     * Factory that takes no arguments and returns a new fragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter needs the host activity. Creating it here rather than in onCreateView keeps
        // one adapter, and its data, across view rebuilds.
        mediaTypeAdapter = new MediaTypeAdapter(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // Requests immersive, stable-layout system UI flags for this screen's root view.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        scrollView = v.findViewById(R.id.settings_scroll);

        final TextView tvPlayerOptionTitle = v.findViewById(R.id.settings_player_option);
        final TextView tvMediaTypeTitle = v.findViewById(R.id.settings_media_type);
        final TextView tvVideoDelayTitle = v.findViewById(R.id.video_delay_title);
        sbVideoDelay = v.findViewById(R.id.video_delay_bar);
        tvVideoDelayNumber = v.findViewById(R.id.video_delay_number);
        final TextView tvSleepTimberTitle = v.findViewById(R.id.sleep_timer_title);
        swDevolume = v.findViewById(R.id.sleep_timer_decrease_volume);
        final TextView tvDropboxSyncTitle = v.findViewById(R.id.dropbox_sync_title);
        final Button btnResetStorageMediaPlayer = v.findViewById(R.id.reset_storage_media_player_button);
        final Button btnPushData = v.findViewById(R.id.push_data_button);
        final Button btnPullData = v.findViewById(R.id.pull_data_button);
        final TextView tvPlaybackHistoryTitle = v.findViewById(R.id.playback_history_title);
        final Button btnClearPlaybackHistory = v.findViewById(R.id.clear_playback_history_button);
        final Button btnClearSearchHistory = v.findViewById(R.id.clear_search_history_button);
        final Button btnResetSonosTube = v.findViewById(R.id.reset_sonostube_button);
        final LinearLayout lContainer = v.findViewById(R.id.playback_history_container);
        final Button btnDiscoverMySonos = v.findViewById(R.id.discover_my_sonos_button);
        final Button btnRediscoverSonosSystem = v.findViewById(R.id.rediscover_sonos_system_button);
        npSleepTimber = v.findViewById(R.id.sleep_timer_time);

        // The two section headers use the semi-bold typeface, and every other label, switch and
        // button uses the regular one.
        tvPlayerOptionTitle.setTypeface(Utils.semiBoldPanton);
        tvMediaTypeTitle.setTypeface(Utils.semiBoldPanton);
        tvVideoDelayTitle.setTypeface(Utils.regularPanton);
        tvVideoDelayNumber.setTypeface(Utils.regularPanton);
        tvSleepTimberTitle.setTypeface(Utils.regularPanton);
        swDevolume.setTypeface(Utils.regularPanton);
        tvDropboxSyncTitle.setTypeface(Utils.regularPanton);
        btnResetStorageMediaPlayer.setTypeface(Utils.regularPanton);
        btnPushData.setTypeface(Utils.regularPanton);
        btnPullData.setTypeface(Utils.regularPanton);
        tvPlaybackHistoryTitle.setTypeface(Utils.regularPanton);
        btnClearPlaybackHistory.setTypeface(Utils.regularPanton);
        btnClearSearchHistory.setTypeface(Utils.regularPanton);
        btnResetSonosTube.setTypeface(Utils.regularPanton);
        btnDiscoverMySonos.setTypeface(Utils.regularPanton);
        btnRediscoverSonosSystem.setTypeface(Utils.regularPanton);

        final Toolbar toolbar = v.findViewById(R.id.settings_toolbar);
        // This fragment's toolbar becomes the activity's action bar, so the title set below
        // appears on it. setHasOptionsMenu lets the fragment add items to its menu.
        activity.setSupportActionBar(toolbar);

        setHasOptionsMenu(true);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null){
            // A typeface span covering the whole string, from 0 to its length, gives the title a
            // bold font. The title is only set when the activity actually has an action bar.
            SpannableString s = new SpannableString(getString(R.string.sonostube_settings));
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"),
                    0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        RecyclerView mediaTypeList = v.findViewById(R.id.media_type_list);
        // The list is not fixed-size, so RecyclerView re-measures it whenever the adapter's
        // content changes.
        mediaTypeList.setHasFixedSize(false);
        mediaTypeList.setLayoutManager(new LinearLayoutManager(getContext()));
        mediaTypeList.setAdapter(mediaTypeAdapter);

        // Seek bar progress is the delay in tenths of a second, shifted by 2 seconds
        sbVideoDelay.setProgress((int)(Utils.videoDelay * 10 + 20));
        // Example: a saved delay of -0.5 s gives progress -5 + 20 = 15, and the label reads -0.5s.
        // Locale.US keeps the dot as the decimal mark on devices whose locale uses a comma.
        tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
        sbVideoDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This inverts the mapping above: progress 35 gives (35 - 20) / 10.0 = 1.5 s.
                // Dividing by a float keeps the tenths, which int division would drop. The global
                // changes live while dragging, but it is saved only when the drag ends.
                Utils.videoDelay = (progress - 20) / 10.0f;
                tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving and resyncing wait until the finger lifts. A drag therefore writes the
                // preference and resyncs the player once, not on every step of the bar.
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putFloat(getString(R.string.key_video_delay), Utils.videoDelay);
                editor.apply();

                activity.runOnUiThread(() -> activity.playerUtility.resync());
            }
        });

        swAdvancedSync = v.findViewById(R.id.advanced_sync);
        swAdvancedSync.setTypeface(Utils.regularPanton);
        swAdvancedSync.setChecked(Utils.enabledAdvancedSync);
        // Advanced sync needs Android 6.0 (API 23) or later. Below that, the switch is forced back
        // off, a dialog explains why, and the saved value is left as it was.
        swAdvancedSync.setOnCheckedChangeListener((compoundButton, b) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Utils.enabledAdvancedSync = b;
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(getString(R.string.key_enable_advanced_sync), Utils.enabledAdvancedSync);
                editor.apply();
            } else {
                swAdvancedSync.setChecked(false);

                // Dialog colours follow the dark-mode flag. Dark mode gives a white title on black
                // with gray 155 content; light mode gives a black title on white with gray 100
                // content.
                final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                final int g = Utils.darkMode ? 155 : 100;
                final int contentColor = Color.rgb(g, g, g);

                // With autoDismiss and cancelable both false, neither a button nor the back key
                // nor an outside touch closes the dialog on its own, so the Close handler
                // dismisses it explicitly.
                activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.app_name)
                        .content(R.string.sonostube_support_android_6)
                        .negativeText(R.string.sonostube_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                        .negativeColorRes(R.color.red)
                        .show()
                );
            }
        });

        swEnablePIP = v.findViewById(R.id.enable_pip);
        View v_swEnablePIP = v.findViewById(R.id.enable_pip_view);
        swEnablePIP.setTypeface(Utils.regularPanton);
        // The PIP switch and its companion view are shown only on Android 8.0 (API 26) and later,
        // and only when the activity reports picture-in-picture support. If PIP cannot be entered
        // right now, the switch stays visible but is disabled and drawn at half opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
            swEnablePIP.setVisibility(View.VISIBLE);
            v_swEnablePIP.setVisibility(View.VISIBLE);

            if (activity.canEnterPiPMode()) {
                swEnablePIP.setEnabled(true);
                swEnablePIP.setAlpha(1.0f);
            } else {
                swEnablePIP.setEnabled(false);
                swEnablePIP.setAlpha(0.5f);
            }
        } else {
            swEnablePIP.setVisibility(View.GONE);
            v_swEnablePIP.setVisibility(View.GONE);
        }
        // The checked state is restored even while the switch is hidden, so it always mirrors
        // Utils.enabledPIP.
        swEnablePIP.setChecked(Utils.enabledPIP);
        swEnablePIP.setOnCheckedChangeListener((compoundButton, b) -> {
            Utils.enabledPIP = b;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_pip), Utils.enabledPIP);
            editor.apply();
        });

        swPauseCall = v.findViewById(R.id.pause_call);
        swPauseCall.setTypeface(Utils.regularPanton);
        swPauseCall.setChecked(Utils.pauseWhenCall);
        // Only records the choice in Utils and preferences; nothing else on this screen acts on
        // it.
        swPauseCall.setOnCheckedChangeListener((compoundButton, b) -> {
            Utils.pauseWhenCall = b;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_pause_call), Utils.pauseWhenCall);
            editor.apply();
        });

        swDisableAlarm = v.findViewById(R.id.disable_alarm);
        swDisableAlarm.setTypeface(Utils.regularPanton);
        swDisableAlarm.setChecked(Utils.disableAlarm);
        // The preference is saved before the alarm thread starts, so it holds the new value even
        // if no speaker is reachable.
        swDisableAlarm.setOnCheckedChangeListener((compoundButton, b) -> {
            Utils.disableAlarm = b;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_disable_alarm), Utils.disableAlarm);
            editor.apply();

            // Alarms are changed only on the current speaker, on a worker thread. Turning the option
            // on switches them off only while the player is open; turning it off re-enables every
            // alarm in onAlarms.
            new Thread(() -> {
                // Does nothing when there is no current speaker UUID or no controller for it in
                // allControllers. The updateAlarm calls go over the network, which is why they run
                // on this thread.
                if (Utils.curUUID != null) {
                    SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (controller != null) {
                        if (Utils.disableAlarm) {
                            if (Utils.isOpenedPlayer) {
                                for (Map<String, String> alarm : Utils.onAlarms) {
                                    controller.updateAlarm(alarm, false);
                                }
                            }
                        } else {
                            if (Utils.onAlarms != null) {
                                for (Map<String, String> alarm : Utils.onAlarms) {
                                    controller.updateAlarm(alarm, true);
                                }
                            }
                        }
                    }
                }
            }).start();
        });

        swDarkMode = v.findViewById(R.id.dark_mode);
        swDarkMode.setTypeface(Utils.regularPanton);
        swDarkMode.setChecked(Utils.darkMode);
        // Sets the activity theme and navigation bar colour for the new mode, then rebuilds this
        // fragment so its views inflate under that theme. Finally it recolours the bottom
        // navigation, which lives outside this fragment.
        swDarkMode.setOnCheckedChangeListener((compoundButton, b) -> {
            Utils.darkMode = b;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_dark_mode), Utils.darkMode);
            editor.apply();

            activity.runOnUiThread(() -> {
                if (Utils.darkMode)  {
                    activity.setTheme(R.style.theme_dark);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    activity.setTheme(R.style.theme_light);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }

                FragmentManager manager = activity.getSupportFragmentManager();
                // Detaching and reattaching rebuilds this fragment's views under the newly set
                // theme; in two transactions, since the fragment library skips a detach and attach
                // of the same fragment in one. commitAllowingStateLoss lets this go through even
                // after state has been saved.
                manager.beginTransaction().detach(this).commitAllowingStateLoss();
                manager.beginTransaction().attach(this).commitAllowingStateLoss();

                // The bottom navigation, the player detail background and the helper list belong
                // to the activity and are not rebuilt, so they are recoloured by hand.
                updateBottomNavColor();
            });
        });

        final View v_SwEnglishUI = v.findViewById(R.id.english_ui_view);
        swEnglishUI = v.findViewById(R.id.english_ui);
        swEnglishUI.setTypeface(Utils.regularPanton);
        // The English-UI switch and its companion view are hidden when the device language code is
        // already en, since forcing English would change nothing.
        if (Utils.langCode.equalsIgnoreCase("en")) {
            v_SwEnglishUI.setVisibility(View.GONE);
            swEnglishUI.setVisibility(View.GONE);
        } else {
            v_SwEnglishUI.setVisibility(View.VISIBLE);
            swEnglishUI.setVisibility(View.VISIBLE);
        }
        // An englishUI value of 0 or below means the interface is forced to English, so the switch
        // shows as checked; 1 means the device language. Checking the switch stores 0 and switches
        // to en. Unchecking it stores 1 and goes back to langCode.
        swEnglishUI.setChecked(Utils.englishUI <= 0);
        swEnglishUI.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                Utils.englishUI = 0;
                changeLang("en");
            } else {
                Utils.englishUI = 1;
                changeLang(Utils.langCode);
            }

            // Saved after changeLang, which only queues its work on the UI thread, so the
            // preference write is not held up by the rebuild.
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
            editor.apply();
        });

        ImageButton btnDropboxSyncHelp = v.findViewById(R.id.dropbox_sync_help_button);
        // Opens a help dialog for Dropbox sync with one Close button, using the same dark or light
        // colours as the other dialogs.
        btnDropboxSyncHelp.setOnClickListener(view -> {
            final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            final int g = Utils.darkMode ? 155 : 100;
            final int contentColor = Color.rgb(g, g, g);

            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(R.string.sonostube_help_document)
                    .content(R.string.sonostube_dropbox_sync_help)
                    .negativeText(R.string.sonostube_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                    .negativeColorRes(R.color.red)
                    .show();
        });

        // Both buttons first make sure a Dropbox client exists, signing in if needed, before they
        // show their confirmation dialog.
        btnPushData.setOnClickListener(view -> pushData());
        btnPullData.setOnClickListener(view -> pullData());

        // Six entries, index 0 to 5. Wrapping is turned off so the wheel stops at Off at one end
        // and at two hours at the other.
        npSleepTimber.setMinValue(0);
        npSleepTimber.setMaxValue(5);
        npSleepTimber.setDisplayedValues(new String[] {
                getString(R.string.sonostube_off),
                "15 " + getString(R.string.sonostube_minutes),
                "30 " + getString(R.string.sonostube_minutes),
                "45 " + getString(R.string.sonostube_minutes),
                getString(R.string.sonostube_one_hour),
                getString(R.string.sonostube_two_hours)
        });
        npSleepTimber.setWrapSelectorWheel(false);
        // A rebuilt view shows the entry for the countdown that is still running, if any.
        npSleepTimber.setValue(sleepTime > 60 ? 5 : sleepTime > 45 ? 4 : sleepTime > 30 ? 3 : sleepTime > 15 ? 2 : sleepTime > 0 ? 1 : 0);
        npSleepTimber.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
            // Any running countdown is cancelled first, so at most one Timer exists, and a new
            // choice counts down from its full length.
            stopUpdateSleepTime();

            // Maps the picker index to minutes. Note that index 5 is 120 minutes, not the next
            // step of 75.
            switch (newValue) {
                case 0:
                    sleepTime = 0;
                    break;

                case 1:
                    sleepTime = 15;
                    break;

                case 2:
                    sleepTime = 30;
                    break;

                case 3:
                    sleepTime = 45;
                    break;

                case 4:
                    sleepTime = 60;
                    break;

                case 5:
                    sleepTime = 120;
                    break;
            }

            // Choosing Off leaves the countdown stopped. Only the first step from Off to 15
            // minutes asks for confirmation. Cancel in that dialog calls resetSleepTime, which
            // stops the countdown started below and sets the picker back to Off.
            if (sleepTime > 0) {
                if (oldValue == 0 && newValue == 1) {
                    final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    final int g = Utils.darkMode ? 155 : 100;
                    final int contentColor = Color.rgb(g, g, g);

                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonostube_set_sleep)
                            .positiveText(R.string.sonostube_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((materialDialog, dialogAction) -> materialDialog.dismiss())
                            .negativeText(R.string.sonostube_cancel)
                            .onNegative((materialDialog, dialogAction) -> {
                                resetSleepTime();
                                materialDialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show()
                    );
                }

                // When volume lowering is on and the current speaker's volume is known, the drop
                // is spread evenly over the countdown. For example, volume 30 over 60 minutes
                // gives 0.5 per minute. totalDevolume holds the fractional remainder between ticks
                // and starts again at 0.
                final Integer volume = Utils.volumes.get(Utils.curUUID);
                if (Utils.enabledDevolume && volume != null) {
                    Utils.totalDevolume = 0;
                    Utils.devolumePerMin = Math.max(0.0, (double) volume / sleepTime);
                }

                // Starts counting down; the first tick comes one minute from now.
                startUpdateSleepTime();
            }
        });

        swDevolume.setChecked(Utils.enabledDevolume);
        // Turning lowering on during a countdown recomputes the per-minute step from the current
        // volume and the minutes left. For example, volume 20 with 40 minutes left gives 0.5 per
        // minute.
        swDevolume.setOnCheckedChangeListener((compoundButton, b) -> {
            Utils.enabledDevolume = b;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_volume_decrease), Utils.enabledDevolume);
            editor.apply();

            final Integer volume = Utils.volumes.get(Utils.curUUID);
            // Without a running countdown or a known volume, only the flag is stored; the step is
            // computed when a sleep time is next chosen.
            if (Utils.enabledDevolume && sleepTime > 0 && volume != null) {
                Utils.totalDevolume = 0;
                Utils.devolumePerMin = Math.max(0.0, (double) volume / sleepTime);
            }
        });

        btnResetStorageMediaPlayer.setOnClickListener(view -> resetStorageMediaPlayer());
        btnResetSonosTube.setOnClickListener(view -> resetSonosTube());
        btnRediscoverSonosSystem.setOnClickListener(view -> rediscoverSonosSystem());
        btnDiscoverMySonos.setOnClickListener(view -> discoverMySonos());
        // Tapping the playback history row opens the history screen, or shows a toast when the
        // history is empty.
        lContainer.setOnClickListener(view -> openPlaybackHistory());

        btnClearPlaybackHistory.setOnClickListener(view -> clearPlaybackHistory());
        btnClearSearchHistory.setOnClickListener(view -> clearSearchHistory());

        return v;
    }

    /**
     * Runs when the user returns from the Dropbox sign-in started by pushData or pullData. A
     * pending push is checked first, and a pull is handled only when no push is pending. Each flag
     * is cleared before use so the action runs once. When sign-in produced a token, it is saved, a
     * shared client is built if none exists, and the confirmation dialog is shown; with no token
     * the request is dropped.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (bDropboxPushRequested) {
            bDropboxPushRequested = false;

            final String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                // Saving the token lets later launches skip sign-in, because hasDropboxToken reads
                // it back from this key.
                Utils.sharedPref.edit().putString(getString(R.string.key_dropbox_token), accessToken).apply();

                // A client that already exists is kept rather than rebuilt with the new token.
                if (Utils.dropboxClient == null) {
                    final DbxRequestConfig config = DbxRequestConfig.newBuilder("exampledev/sonostube").build();
                    Utils.dropboxClient = new DbxClientV2(config, accessToken);
                }

                pushSonosTubeLibrary();
            }
        } else if (bDropboxPullRequested) {
            bDropboxPullRequested = false;

            final String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                Utils.sharedPref.edit().putString(getString(R.string.key_dropbox_token), accessToken).apply();

                if (Utils.dropboxClient == null) {
                    final DbxRequestConfig config = DbxRequestConfig.newBuilder("exampledev/sonostube").build();
                    Utils.dropboxClient = new DbxClientV2(config, accessToken);
                }

                pullSonosTubeLibrary();
            }
        }
    }

    /**
     * Stores the scroll offsets before the view is destroyed, so the next view built for this
     * screen, for example after a theme or language rebuild, can scroll back to the same place.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    /**
     * Stores the same offsets when state is saved, since that can happen while the view is still
     * alive.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    /**
     * Restores the saved offsets. The scroll is posted so it runs after layout, when the content
     * has a height to scroll within.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        scrollView.post(() -> scrollView.scrollTo(Utils.settingsScrollPosition[0], Utils.settingsScrollPosition[1]));
    }

    /**
     * Stops any countdown, sets the minutes to 0 and shows Off. Called from the confirmation
     * dialog's Cancel, at the end of a countdown and by the full reset.
     */
    private void resetSleepTime() {
        stopUpdateSleepTime();

        sleepTime = 0;
        npSleepTimber.setValue(0);
    }

    /**
     * Does nothing when no countdown is running. A cancelled Timer cannot accept new tasks, so
     * both fields are cleared, and startUpdateSleepTime creates a fresh Timer every time.
     */
    private void stopUpdateSleepTime() {
        if (tUpdate != null) {
            tUpdate.cancel();
            tUpdate = null;
            ttUpdate = null;
        }
    }

    /**
     * updateSleepTime must run before schedule, because it creates ttUpdate and scheduling a null
     * task throws. A new TimerTask is needed for each start, since a TimerTask can be scheduled
     * only once. The first run comes after 60,000 ms and later runs every 60,000 ms.
     */
    private void startUpdateSleepTime() {
        tUpdate = new Timer();
        updateSleepTime();
        tUpdate.schedule(ttUpdate, 60 * 1000, 60 * 1000);
    }

    /**
     * Builds the per-minute task. Its work is posted to hUpdate so it runs on the fragment's
     * thread, where it can touch the picker and the player. Each tick takes a minute off sleepTime
     * until a tick finds 1 left, which ends the timer. Example: 15 minutes gives ticks at minutes
     * 1 to 14 that count 15 down to 1, and the tick at minute 15 stops playback.
     */
    private void updateSleepTime() {
        ttUpdate = new TimerTask() {
            @Override
            public void run() {
                hUpdate.post(() -> {
                            if (sleepTime > 1) {
                                sleepTime--;

                                // The picker jumps to the entry whose value the countdown has just
                                // reached, and keeps showing the higher entry between marks. No
                                // case covers values above 60, so the two-hour entry stays until
                                // the count reaches 60.
                                switch (sleepTime) {
                                    case 15:
                                        npSleepTimber.setValue(1);
                                        break;

                                    case 30:
                                        npSleepTimber.setValue(2);
                                        break;

                                    case 45:
                                        npSleepTimber.setValue(3);
                                        break;

                                    case 60:
                                        npSleepTimber.setValue(4);
                                        break;
                                }

                                // Example: volume 30 over 60 minutes adds 0.5 per tick. On tick
                                // one the total is 0.5, its floor is 0, and nothing changes. On
                                // tick two the total is 1.0, the floor is 1, the total drops back
                                // to 0, and the volume becomes 29. Cached volumes above 100 are
                                // treated as 100.
                                final Integer volume = Utils.volumes.get(Utils.curUUID);
                                if (Utils.enabledDevolume && Utils.curUUID != null && volume != null) {
                                    int oldVolume = volume;
                                    if (oldVolume > 100) oldVolume = 100;

                                    Utils.totalDevolume += Utils.devolumePerMin;
                                    final double devolume = Math.floor(Utils.totalDevolume);
                                    Utils.totalDevolume -= devolume;

                                    if (devolume > 0) {
                                        // setVolume goes over the network, so it runs on a worker
                                        // thread. The new level is sent to every active
                                        // controller, not only the current one, and the cached
                                        // volume is updated only where the call returned a
                                        // non-null result.
                                        final int newVolume = oldVolume - (int) devolume;
                                        new Thread(() -> {
                                            for (SonosController controller : Utils.allControllers.values()) {
                                                if (controller.active && controller.setVolume(newVolume) != null)
                                                    Utils.volumes.put(controller.uuid, newVolume);
                                            }
                                        }).start();
                                    }
                                }
                            } else if (sleepTime == 1) {
                                // On the last minute the countdown is cleared and the picker shows
                                // Off. Playback then stops on the phone's own player in Local
                                // mode, or otherwise on the cast session if one exists, and the
                                // current speaker is stopped on a worker thread.
                                resetSleepTime();

                                if (Utils.playbackMode == Utils.PlaybackMode.Local)
                                    activity.playerUtility.stop();
                                else {
                                    if (activity.castUtility != null)
                                        activity.castUtility.stop();
                                }

                                new Thread(() -> {
                                    if (Utils.curUUID != null) {
                                        final SonosController controller = Utils.allControllers.get(Utils.curUUID);
                                        if (controller != null)
                                            controller.stop();
                                    }
                                }).start();
                            }
                        }
                );
            }
        };
    }

    /**
     * After confirmation, deletes the contents of the tmp folder under the app's internal files
     * directory; nothing happens when the folder does not exist.
     */
    private void resetStorageMediaPlayer() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_clear_player_cache) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_OK)
                .onPositive((materialDialog, dialogAction) -> {
                    String tmpDirPath = activity.getFilesDir().toString();
                    File tmpDir = new File(tmpDirPath + "/tmp");

                    if (tmpDir.exists())
                        Program.clearTmpDir(tmpDir);

                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * Opens the history screen under the tag Playback_History_Fragment, or shows a toast when
     * there is nothing to show.
     */
    private void openPlaybackHistory() {
        if (Utils.playbackHistory.isEmpty()) {
            activity.showToast(R.string.sonostube_no_playback_history);
        } else {
            final PlaybackHistoryFragment playbackHistoryFragment = PlaybackHistoryFragment.newInstance();
            activity.setFragment(playbackHistoryFragment, "Playback_History_Fragment");
        }
    }

    /**
     * After confirmation, leaves the actual clearing to the activity, then confirms it with a
     * toast.
     */
    private void clearSearchHistory() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_clear_search_history) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_OK)
                .onPositive((materialDialog, dialogAction) -> {
                    activity.clearSearchHistory();

                    activity.showToast(R.string.sonostube_search_history_cleared);
                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * After confirmation, empties the in-memory history, overwrites the saved history preference
     * and shows a toast. An ArrayIndexOutOfBoundsException from clear is printed and ignored, so
     * the saved copy is still overwritten.
     */
    private void clearPlaybackHistory() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_clear_playback_history) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_OK)
                .onPositive((materialDialog, dialogAction) -> {
                    try {
                        Utils.playbackHistory.clear();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(getString(R.string.key_playback_history), "");
                    editor.apply();

                    activity.showToast(R.string.sonostube_playback_history_cleared);
                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * After confirmation, puts every setting back to its default and saves them all through one
     * editor that is applied near the end. The defaults are: media type auto, delay 0, advanced
     * sync off, PIP on, pause on call off, alarm disabling off, volume lowering off, autoplay on,
     * dark mode off, and English UI only when the device language is English. The reset also
     * forgets the Dropbox login, stops the sleep timer, switches to the light theme and rebuilds
     * the fragment.
     */
    private void resetSonosTube() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_reset_sonostube) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_OK)
                .onPositive((materialDialog, dialogAction) -> {
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                    Utils.preferredMediaType = "auto";
                    editor.putString(getString(R.string.key_preferred_media_type), Utils.preferredMediaType);
                    // The adapter rereads its data so the list shows auto as selected.
                    mediaTypeAdapter.updateData();

                    Utils.videoDelay = 0.0f;
                    editor.putFloat(getString(R.string.key_video_delay), Utils.videoDelay);
                    // Setting the progress also calls the seek bar's change listener, which sets
                    // the same 0 delay and label. Because saving waits for a drag to end, nothing
                    // is saved twice here.
                    sbVideoDelay.setProgress((int)(Utils.videoDelay * 10 + 20));
                    tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));

                    Utils.enabledAdvancedSync = false;
                    editor.putBoolean(getString(R.string.key_enable_advanced_sync), Utils.enabledAdvancedSync);
                    // setChecked runs a switch's listener whenever its state actually changes, so
                    // that listener's save and side effects run too. For the alarm switch this
                    // starts the thread that re-enables saved alarms; for dark mode it starts a
                    // second rebuild.
                    swAdvancedSync.setChecked(Utils.enabledAdvancedSync);

                    Utils.enabledPIP = true;
                    editor.putBoolean(getString(R.string.key_enable_pip), Utils.enabledPIP);
                    swEnablePIP.setChecked(Utils.enabledPIP);

                    Utils.pauseWhenCall = false;
                    editor.putBoolean(getString(R.string.key_pause_call), Utils.pauseWhenCall);
                    swPauseCall.setChecked(Utils.pauseWhenCall);

                    Utils.disableAlarm = false;
                    editor.putBoolean(getString(R.string.key_disable_alarm), Utils.disableAlarm);
                    swDisableAlarm.setChecked(Utils.disableAlarm);

                    Utils.enabledDevolume = false;
                    editor.putBoolean(getString(R.string.key_enable_volume_decrease), Utils.enabledDevolume);
                    swDevolume.setChecked(Utils.enabledDevolume);

                    // Autoplay has no switch on this screen, so only the value and its preference
                    // change.
                    Utils.autoplay = true;
                    editor.putBoolean(getString(R.string.key_autoplay), Utils.autoplay);

                    Utils.darkMode = false;
                    editor.putBoolean(getString(R.string.key_dark_mode), Utils.darkMode);
                    swDarkMode.setChecked(Utils.darkMode);

                    // On an English device, the interface is set to English and the hidden switch
                    // is checked. Otherwise the device language is restored and the switch is
                    // unchecked. Both paths call changeLang, which rebuilds the fragment.
                    if (Utils.langCode.equalsIgnoreCase("en")) {
                        Utils.englishUI = 0;
                        changeLang("en");
                        swEnglishUI.setChecked(true);
                    } else {
                        Utils.englishUI = 1;
                        changeLang(Utils.langCode);
                        swEnglishUI.setChecked(false);
                    }
                    editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);

                    // Drops the saved token and the stored sign-in result, so that hasDropboxToken
                    // no longer finds a token.
                    editor.remove(getString(R.string.key_dropbox_token));
                    AuthActivity.result = null;
                    if (Utils.dropboxClient != null) {
                        // Token revocation is a network call, so it runs off the UI thread. The
                        // shared client is cleared at once, whether or not the revoke succeeds.
                        final DbxClientV2 client = Utils.dropboxClient;
                        Utils.dropboxClient = null;
                        new Thread(() -> {
                            try {
                                client.auth().tokenRevoke();
                            } catch (DbxException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    }

                    // Writes all the reset values at once, asynchronously.
                    editor.apply();

                    // The light theme is set here directly, since dark mode has just been turned
                    // off.
                    activity.setTheme(R.style.theme_light);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_light));

                    resetSleepTime();

                    // Rebuilds the fragment so every control rereads the defaults under the light
                    // theme.
                    FragmentManager manager = activity.getSupportFragmentManager();
                    manager.beginTransaction().detach(this).commitAllowingStateLoss();
                    manager.beginTransaction().attach(this).commitAllowingStateLoss();

                    updateBottomNavColor();

                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * After confirmation, pauses the current speaker on a worker thread and forgets the saved
     * speaker addresses and port, both in memory and in preferences. It then clears mainDevice and
     * opens DiscoveryActivity to search again. Errors while clearing the list or editing
     * preferences are ignored, so discovery still starts.
     */
    private void rediscoverSonosSystem() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_rediscover_sonos_system) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_OK)
                .onPositive((materialDialog, dialogAction) -> {
                    // The dialog closes first, before the other activity is launched.
                    materialDialog.dismiss();

                    new Thread(() -> {
                        if (Utils.curUUID != null) {
                            SonosController controller = Utils.allControllers.get(Utils.curUUID);
                            if (controller != null)
                                controller.pause();
                        }
                    }).start();

                    try {
                        Utils.savedIPs.clear();
                    } catch (ArrayIndexOutOfBoundsException ignored) { }

                    try {
                        final SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.remove(getString(R.string.key_saved_ips));
                        editor.remove(getString(R.string.key_saved_port));
                        editor.apply();
                    } catch (IllegalStateException ignored) { }

                    Utils.mainDevice = null;

                    Intent intent = new Intent(activity, DiscoveryActivity.class);
                    startActivity(intent);
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * Shows RediscoveryFragment through the activity's fragment manager under the tag
     * Rediscover_Sonos_Fragment, without leaving this screen.
     */
    private void discoverMySonos() {
        final RediscoveryFragment rediscoveryFragment = RediscoveryFragment.newInstance();
        rediscoveryFragment.show(activity.getSupportFragmentManager(), "Rediscover_Sonos_Fragment");
    }

    /**
     * Applies the language code to the app's resources on the UI thread, then rebuilds this
     * fragment so its texts load in the new language. The bottom menu and the player UI sit
     * outside this fragment, so they are refreshed separately.
     */
    private void changeLang(String lang) {
        activity.runOnUiThread(() -> {
            Program.setAppLanguage(getResources(), lang);

            FragmentManager manager = activity.getSupportFragmentManager();
            manager.beginTransaction().detach(this).commitAllowingStateLoss();
            manager.beginTransaction().attach(this).commitAllowingStateLoss();

            activity.refreshNaviBottomMenu();
            activity.refreshPlayerUI();
        });
    }

    /**
     * Returns whether an earlier sign-in saved a token. As a side effect, it builds the shared
     * client from that token when none exists, so a caller that gets true can go straight to the
     * dialog.
     */
    private boolean hasDropboxToken() {
        final String token = Utils.sharedPref.getString(getString(R.string.key_dropbox_token), null);
        if (token != null && Utils.dropboxClient == null){
            final DbxRequestConfig config = DbxRequestConfig.newBuilder("exampledev/sonostube").build();
            Utils.dropboxClient = new DbxClientV2(config, token);
        }
        return (token != null);
    }

    /**
     * Looks for a client in order: the existing shared client, a saved token, then a token from a
     * sign-in that has just finished. Failing all three, it sets bDropboxPushRequested and starts
     * a new sign-in, which onResume completes when the user comes back.
     */
    private void pushData() {
        if (Utils.dropboxClient == null) {
            if (hasDropboxToken()) {
                pushSonosTubeLibrary();
            } else {
                final String accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    Utils.sharedPref.edit().putString(getString(R.string.key_dropbox_token), accessToken).apply();

                    if (Utils.dropboxClient == null) {
                        final DbxRequestConfig config = DbxRequestConfig.newBuilder("exampledev/sonostube").build();
                        Utils.dropboxClient = new DbxClientV2(config, accessToken);
                    }

                    pushSonosTubeLibrary();
                } else {
                    bDropboxPushRequested = true;
                    Auth.startOAuth2Authentication(activity, getString(R.string.dropbox_app_key));
                }
            }
        } else {
            pushSonosTubeLibrary();
        }
    }

    /**
     * After confirmation, creates the SonosTube folder on external storage if needed and starts
     * the three uploads. Each runs on its own thread, so the success toast appears as soon as they
     * start, not when they finish. A failed upload shows its own toast through showSyncError.
     */
    private void pushSonosTubeLibrary() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_dropbox_push_confirm))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_Yes)
                .onPositive((materialDialog, dialogAction) -> {
                    final File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
                    if (!sonosTubeRootDirectory.exists())
                        //noinspection ResultOfMethodCallIgnored
                        sonosTubeRootDirectory.mkdirs();

                    pushSonosTubePlaylists();
                    pushSonosTubeSubscriptions();
                    pushFavoritePlaylists();

                    activity.showToast(R.string.sonostube_dropbox_pushed);

                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonostube_No)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * Uploads SonosTubePlaylists to /SonosTubePlaylists in the account, replacing any copy already
     * there. When only the older Playlists file exists, the library is loaded first, and the
     * upload goes ahead only if the new file exists afterwards. Nothing is uploaded without a
     * client. The synchronized lock is held only while the thread is started, not during the
     * upload.
     */
    private synchronized void pushSonosTubePlaylists() {
        new Thread(() -> {
            File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
            File oldFile = new File(sonosTubeRootDirectory, "Playlists");
            File file = new File(sonosTubeRootDirectory, "SonosTubePlaylists");

            if (oldFile.exists() && !file.exists())
                Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists(activity);

            if (file.exists() && Utils.dropboxClient != null) {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    Utils.dropboxClient.files().uploadBuilder("/SonosTubePlaylists").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                } catch (DbxException | IOException e) {
                    e.printStackTrace();
                    showSyncError(e);
                }
            }
        }).start();
    }

    /**
     * Same steps for subscriptions: the older file is Subscriptions, the new file is
     * SonosTubeSubscriptions, and the upload overwrites /SonosTubeSubscriptions.
     */
    private synchronized void pushSonosTubeSubscriptions() {
        new Thread(() -> {
            File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
            File oldFile = new File(sonosTubeRootDirectory, "Subscriptions");
            File file = new File(sonosTubeRootDirectory, "SonosTubeSubscriptions");

            if (oldFile.exists() && !file.exists())
                Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions(activity);

            if (file.exists() && Utils.dropboxClient != null) {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    Utils.dropboxClient.files().uploadBuilder("/SonosTubeSubscriptions").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                } catch (DbxException | IOException e) {
                    e.printStackTrace();
                    showSyncError(e);
                }
            }
        }).start();
    }

    /**
     * Same steps for favourite playlists: the older file is FavoritePlaylists, the new file is
     * FavPlaylists, and the upload overwrites /FavPlaylists.
     */
    private synchronized void pushFavoritePlaylists() {
        new Thread(() -> {
            File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
            File oldFile = new File(sonosTubeRootDirectory, "FavoritePlaylists");
            File file = new File(sonosTubeRootDirectory, "FavPlaylists");

            if (oldFile.exists() && !file.exists())
                Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists(activity);

            if (file.exists() && Utils.dropboxClient != null) {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    Utils.dropboxClient.files().uploadBuilder("/FavPlaylists").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                } catch (DbxException | IOException e) {
                    e.printStackTrace();
                    showSyncError(e);
                }
            }
        }).start();
    }

    /**
     * On Android 6.0 and later, this does nothing unless the activity reports storage permission.
     * Otherwise it finds a client the same way pushData does, setting bDropboxPullRequested before
     * starting a new sign-in.
     */
    private void pullData() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.isStoragePermissionGranted()) {
            if (Utils.dropboxClient == null) {
                if (hasDropboxToken()) {
                    pullSonosTubeLibrary();
                } else {
                    final String accessToken = Auth.getOAuth2Token();
                    if (accessToken != null) {
                        Utils.sharedPref.edit().putString(getString(R.string.key_dropbox_token), accessToken).apply();

                        if (Utils.dropboxClient == null) {
                            final DbxRequestConfig config = DbxRequestConfig.newBuilder("exampledev/sonostube").build();
                            Utils.dropboxClient = new DbxClientV2(config, accessToken);
                        }

                        pullSonosTubeLibrary();
                    } else {
                        bDropboxPullRequested = true;
                        Auth.startOAuth2Authentication(activity, getString(R.string.dropbox_app_key));
                    }
                }
            } else {
                pullSonosTubeLibrary();
            }
        }
    }

    /**
     * After confirmation, creates the SonosTube folder if needed and starts the three downloads on
     * separate threads. As with push, the success toast appears before they finish.
     */
    private void pullSonosTubeLibrary() {
        final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        final int g = Utils.darkMode ? 155 : 100;
        final int contentColor = Color.rgb(g, g, g);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonostube_dropbox_pull_confirm))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_Yes)
                .onPositive((materialDialog, dialogAction) -> {
                    final File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
                    if (!sonosTubeRootDirectory.exists())
                        //noinspection ResultOfMethodCallIgnored
                        sonosTubeRootDirectory.mkdirs();

                    pullSonosTubePlaylists();
                    pullSonosTubeSubscriptions();
                    pullFavoritePlaylists();

                    activity.showToast(R.string.sonostube_dropbox_pulled);

                    materialDialog.dismiss();
                })
                .negativeText(R.string.sonostube_No)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * Downloads /SonosTubePlaylists into memory, then overwrites the local SonosTubePlaylists file
     * with it.
     */
    private synchronized void pullSonosTubePlaylists() {
        new Thread(() -> {
            File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
            File file = new File(sonosTubeRootDirectory, "SonosTubePlaylists");

            // The local file is replaced by the downloaded copy once the download has succeeded, so
            // a failed one leaves it as it was. The library is reloaded, and the screen refreshed,
            // only when loading it succeeds.
            try (ByteArrayOutputStream downloaded = new ByteArrayOutputStream()) {
                Utils.dropboxClient.files().downloadBuilder("/SonosTubePlaylists").start().download(downloaded);
                writeFile(file, downloaded);

                Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists(activity);
                if (Utils.bLoadedSonosTubePlaylists)
                    activity.updateSonosTubePlaylists();
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                showSyncError(e);
            }
        }).start();
    }

    /**
     * Same steps for subscriptions: download into memory, overwrite the local file only after
     * success, reload, and refresh the screen if loading worked.
     */
    private synchronized void pullSonosTubeSubscriptions() {
        new Thread(() -> {
            File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
            File file = new File(sonosTubeRootDirectory, "SonosTubeSubscriptions");

            try (ByteArrayOutputStream downloaded = new ByteArrayOutputStream()) {
                Utils.dropboxClient.files().downloadBuilder("/SonosTubeSubscriptions").start().download(downloaded);
                writeFile(file, downloaded);

                Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions(activity);
                if (Utils.bLoadedSonosTubeSubscriptions)
                    activity.updateSonosTubeSubscriptions();
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                showSyncError(e);
            }
        }).start();
    }

    /**
     * Same steps for favourite playlists, using /FavPlaylists and the local FavPlaylists file.
     */
    private synchronized void pullFavoritePlaylists() {
        new Thread(() -> {
            File sonosTubeRootDirectory = new File(Environment.getExternalStorageDirectory(), "SonosTube");
            File file = new File(sonosTubeRootDirectory, "FavPlaylists");

            try (ByteArrayOutputStream downloaded = new ByteArrayOutputStream()) {
                Utils.dropboxClient.files().downloadBuilder("/FavPlaylists").start().download(downloaded);
                writeFile(file, downloaded);

                Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists(activity);
                if (Utils.bLoadedFavoritePlaylists)
                    activity.updateFavoritePlaylists();
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                showSyncError(e);
            }
        }).start();
    }

    /**
     * Called from worker threads, so the toast is posted to the UI thread. It shows the
     * exception's toString text for a long duration.
     */
    private void showSyncError(Exception e) {
        activity.runOnUiThread(() -> Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show());
    }

    /**
     * Opens the file with append set to false, which truncates it, then copies the whole buffer.
     * The stream is closed even when writing fails, and the IOException goes back to the caller.
     */
    private static void writeFile(File file, ByteArrayOutputStream content) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            content.writeTo(outputStream);
        }
    }

    /**
     * Colours the activity's bottom navigation for the current mode. The background is gray 22 in
     * dark mode and gray 240 in light mode. Unchecked items are gray 122 or 82, and the checked
     * item is the same red in both modes. Afterwards the player detail background and the helper
     * list are refreshed, since they also depend on the mode.
     */
    private void updateBottomNavColor() {
        if (Utils.darkMode) {
            activity.vBottomNav.setBackgroundColor(Color.rgb(22, 22, 22));

            // The minus sign on state_checked matches items that are not checked. ColorStateList
            // uses the first row that matches, so the checked item gets the second colour.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked },
                    new int[] { android.R.attr.state_checked },
            };
            int[] colors = new int[] {
                    Color.rgb(122, 122, 122),
                    Color.rgb(230, 33, 23),
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            activity.vBottomNav.setItemTextColor(colorStateList);
            activity.vBottomNav.setItemIconTintList(colorStateList);
        } else {
            activity.vBottomNav.setBackgroundColor(Color.rgb(240, 240, 240));

            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked },
                    new int[] { android.R.attr.state_checked },
            };
            int[] colors = new int[] {
                    Color.rgb(82, 82, 82),
                    Color.rgb(230, 33, 23),
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            activity.vBottomNav.setItemTextColor(colorStateList);
            activity.vBottomNav.setItemIconTintList(colorStateList);
        }

        // Refreshed in both modes, after the navigation colours have been set.
        activity.lPlayer.updateDetailBackground();
        activity.helperUtility.updateDetailList();
    }
}
