/*
 * Settings screen that inflates its layout, styles section headings bold and entries italic, and
 * binds each control to shared values in AppGlobals. Switches take their checked state from
 * AppGlobals fields and report changes through SettingsSwitchListener with a kind byte. Buttons
 * report clicks through SettingsClickListener with kind bytes 0 to 9, and the seek bar reports
 * through VideoDelayListener. The sleep timer label comes from sleepTimerMinutes, and the
 * connection label from whether AppGlobals.errorMessage is null. The scroll offsets are written to
 * AppGlobals.marginRange on pause and save, and restoreScrollPosition posts a task to the scroll
 * view.
 */
package unnamed;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

import java.util.Locale;
import java.util.Timer;

public class SettingsFragment extends BaseFeedFragment
{
    /**
     * Sleep timer choices in minutes; updateSleepTimerText shows 0 as off.
     */
    public static final int[] SLEEP_TIMER_OPTIONS_MINUTES = {0, 15, 30, 45, 60, 120};

    /**
     * Created in onCreate with kind byte 1 and attached to the media type list in onCreateView.
     */
    public ListAdapter2 mediaTypeAdapter = null;
    /**
     * These views are kept as fields so that listeners and later lifecycle calls can reach them;
     * they stay null until onCreateView runs.
     */
    public NestedScrollView settingsScroll = null;
    public TextView sleepTimerValue = null;
    public TextView dropboxStateValue = null;
    public SeekBar videoDelayBar = null;
    public TextView videoDelayNumber = null;
    public Switch pauseCallSwitch = null;
    public Switch skipSegmentsSwitch = null;
    public Switch darkModeSwitch = null;
    public Switch englishUiSwitch = null;
    public Switch disableAlarmSwitch = null;
    public Switch pipSwitch = null;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Timer sleepTimer = null;
    /**
     * Sleep timer length in minutes; 0 or less is shown as off.
     */
    public int sleepTimerMinutes = 0;
    public int pendingRetries = 0;
    public boolean isStarted = false;

    /**
     * Returns early before the view exists or while the fragment is detached, so callers need not
     * check either state first.
     */
    public final void updateSleepTimerText()
    {
        if (sleepTimerValue == null || !isAdded()) {
            return;
        }
        // Zero or a negative count shows the off label instead of a duration.
        if (sleepTimerMinutes <= 0) {
            sleepTimerValue.setText(R.string.sonostube_off);
            return;
        }
        // Uses the first locale of the current configuration, in short width.
        MeasureFormat measureFormat = MeasureFormat.getInstance(
                getResources().getConfiguration().getLocales().get(0),
                MeasureFormat.FormatWidth.SHORT);
        // Example: 135 minutes gives 2 hours and 15 minutes, formatted as both units together; 120
        // gives only the hour part, and 45 only the minute part.
        int hours = sleepTimerMinutes / 60;
        int minutes = sleepTimerMinutes % 60;
        String text;
        if (hours == 0) text = measureFormat.format(new Measure(minutes, MeasureUnit.MINUTE));
        else if (minutes == 0) text = measureFormat.format(new Measure(hours, MeasureUnit.HOUR));
        else text = measureFormat.formatMeasures(
                new Measure(hours, MeasureUnit.HOUR),
                new Measure(minutes, MeasureUnit.MINUTE));
        sleepTimerValue.setText(text);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists before onCreateView attaches it to the list.
        mediaTypeAdapter = new ListAdapter2(activity, (byte) 1);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Passing false leaves attaching the view to the caller.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Checks2.setupView(view);
        settingsScroll = view.findViewById(R.id.settings_scroll);
        CommonUtil.linkHeaderLines(settingsScroll, view.findViewById(R.id.settings_toolbar));
        TextView videoDelayTitle = view.findViewById(R.id.video_delay_title);
        videoDelayBar = view.findViewById(R.id.video_delay_bar);
        CommonUtil.applySeekBarTheme(videoDelayBar);
        videoDelayNumber = view.findViewById(R.id.video_delay_number);
        TextView sleepTimerTitle = view.findViewById(R.id.sleep_timer_title);
        sleepTimerValue = view.findViewById(R.id.sleep_timer_value);
        TextView dropboxStateTitle = view.findViewById(R.id.dropbox_state_title);
        dropboxStateValue = view.findViewById(R.id.dropbox_state_value);
        Button storageCleanerButton = view.findViewById(R.id.reset_storage_media_player_button);
        Button syncPushButton = view.findViewById(R.id.push_data_button);
        Button syncPullButton = view.findViewById(R.id.pull_data_button);
        Button historyPlaybackButton = view.findViewById(R.id.playback_history_button);
        Button historyPlaybackClearButton = view.findViewById(R.id.clear_playback_history_button);
        Button historySearchClearButton = view.findViewById(R.id.clear_search_history_button);
        Button resetSonostubeButton = view.findViewById(R.id.reset_sonostube_button);
        Button discoverMySonosButton = view.findViewById(R.id.discover_my_sonos_button);
        Button rediscoverSonosButton = view.findViewById(R.id.rediscover_sonos_system_button);
        ((TextView) view.findViewById(R.id.settings_media_type)).setTypeface(AppGlobals.boldFont);
        ((TextView) view.findViewById(R.id.settings_player_option)).setTypeface(AppGlobals.boldFont);
        ((TextView) view.findViewById(R.id.settings_app_option)).setTypeface(AppGlobals.boldFont);
        ((TextView) view.findViewById(R.id.settings_sonos_system)).setTypeface(AppGlobals.boldFont);
        ((TextView) view.findViewById(R.id.dropbox_sync_title)).setTypeface(AppGlobals.boldFont);
        ((TextView) view.findViewById(R.id.settings_history)).setTypeface(AppGlobals.boldFont);
        // Entry titles, values and buttons use the italic font, while the section headings above
        // use bold.
        videoDelayTitle.setTypeface(AppGlobals.italicFont);
        videoDelayNumber.setTypeface(AppGlobals.italicFont);
        sleepTimerTitle.setTypeface(AppGlobals.italicFont);
        sleepTimerValue.setTypeface(AppGlobals.italicFont);
        dropboxStateTitle.setTypeface(AppGlobals.italicFont);
        dropboxStateValue.setTypeface(AppGlobals.italicFont);
        storageCleanerButton.setTypeface(AppGlobals.italicFont);
        syncPushButton.setTypeface(AppGlobals.italicFont);
        syncPullButton.setTypeface(AppGlobals.italicFont);
        historyPlaybackButton.setTypeface(AppGlobals.italicFont);
        historyPlaybackClearButton.setTypeface(AppGlobals.italicFont);
        historySearchClearButton.setTypeface(AppGlobals.italicFont);
        resetSonostubeButton.setTypeface(AppGlobals.italicFont);
        discoverMySonosButton.setTypeface(AppGlobals.italicFont);
        rediscoverSonosButton.setTypeface(AppGlobals.italicFont);
        // The settings toolbar becomes the activity's action bar, and its title is drawn with a
        // Nunito-Bold span across the whole string.
        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBarLike actionBar = activity.getSupportActionBar();
        // If no action bar comes back, the title is left unset.
        if (actionBar != null) {
            SpannableString spanString = new SpannableString(getString(R.string.sonostube_settings));
            spanString.setSpan(new CustomTypefaceSpan(getContext(), "Nunito-Bold.ttf"), 0,
                    spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spanString);
        }
        RecyclerView mediaTypeList = view.findViewById(R.id.media_type_list);
        mediaTypeList.setHasFixedSize(false);
        mediaTypeList.setLayoutManager(new LinearLayoutManager(getContext()));
        mediaTypeList.setAdapter(mediaTypeAdapter);
        // Bar position is the value in tenths, shifted by 20
        videoDelayBar.setProgress(Math.round(AppGlobals.volume * 10) + 20);
        videoDelayNumber.setText(String.format(Locale.US, "", AppGlobals.volume));
        // The listener gets progress on the same scale; for example AppGlobals.volume 1.5 is shown
        // as progress 35, and -2.0 as progress 0.
        videoDelayBar.setOnSeekBarChangeListener(new VideoDelayListener(this));
        pipSwitch = view.findViewById(R.id.enable_pip);
        View viewPipSeparator = view.findViewById(R.id.enable_pip_view);
        pipSwitch.setTypeface(AppGlobals.italicFont);
        // The picture-in-picture switch appears only when the activity has pipEnabled set. When
        // isPipSupported is false it stays visible but disabled at half opacity.
        if (activity.pipEnabled) {
            pipSwitch.setVisibility(View.VISIBLE);
            viewPipSeparator.setVisibility(View.VISIBLE);
            if (activity.isPipSupported()) {
                pipSwitch.setEnabled(true);
                pipSwitch.setAlpha(1.0f);
            }
            else {
                pipSwitch.setEnabled(false);
                pipSwitch.setAlpha(0.5f);
            }
        }
        else {
            // GONE removes both the switch and its separator from the layout rather than only
            // hiding them.
            pipSwitch.setVisibility(View.GONE);
            viewPipSeparator.setVisibility(View.GONE);
        }
        // The checked state is read from AppGlobals.wifiOnly, and changes go to the switch
        // listener as kind 3.
        pipSwitch.setChecked(AppGlobals.wifiOnly);
        pipSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, (byte) 3));
        // Each switch below follows one pattern: italic font, checked state from an AppGlobals
        // field, and a kind byte telling SettingsSwitchListener which setting changed.
        pauseCallSwitch = view.findViewById(R.id.pause_call);
        pauseCallSwitch.setTypeface(AppGlobals.italicFont);
        pauseCallSwitch.setChecked(AppGlobals.isMuted);
        pauseCallSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, (byte) 4));
        skipSegmentsSwitch = view.findViewById(R.id.skip_segments);
        skipSegmentsSwitch.setTypeface(AppGlobals.italicFont);
        skipSegmentsSwitch.setChecked(AppGlobals.showHints);
        skipSegmentsSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, (byte) 5));
        disableAlarmSwitch = view.findViewById(R.id.disable_alarm);
        disableAlarmSwitch.setTypeface(AppGlobals.italicFont);
        disableAlarmSwitch.setChecked(AppGlobals.isFullscreen);
        disableAlarmSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, (byte) 0));
        darkModeSwitch = view.findViewById(R.id.dark_mode);
        darkModeSwitch.setTypeface(AppGlobals.italicFont);
        darkModeSwitch.setChecked(AppGlobals.autoHide);
        darkModeSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, (byte) 1));
        View viewEnglishSeparator = view.findViewById(R.id.english_ui_view);
        englishUiSwitch = view.findViewById(R.id.english_ui);
        englishUiSwitch.setTypeface(AppGlobals.italicFont);
        // The language switch and its separator are hidden when AppGlobals.languageCode equals a
        // fixed string, ignoring case.
        if (AppGlobals.languageCode.equalsIgnoreCase("")) {
            viewEnglishSeparator.setVisibility(View.GONE);
            englishUiSwitch.setVisibility(View.GONE);
        }
        else {
            viewEnglishSeparator.setVisibility(View.VISIBLE);
            englishUiSwitch.setVisibility(View.VISIBLE);
        }
        // Checked when AppGlobals.selectedIndex is 0 or negative.
        englishUiSwitch.setChecked(AppGlobals.selectedIndex <= 0);
        englishUiSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, (byte) 2));
        // Click kinds pick the action in SettingsClickListener: 0 and 1 for the sync buttons, 2
        // for the sleep timer row, and 3 to 9 for the storage, reset, discovery and history
        // buttons.
        syncPushButton.setOnClickListener(new SettingsClickListener(this, (byte) 0));
        syncPullButton.setOnClickListener(new SettingsClickListener(this, (byte) 1));
        // Fills the sleep timer label now that sleepTimerValue is bound.
        updateSleepTimerText();
        View sleepTimerContainer = view.findViewById(R.id.sleep_timer);
        sleepTimerContainer.setOnClickListener(new SettingsClickListener(this, (byte) 2));
        // The label reads not connected when AppGlobals.errorMessage is null and connected
        // otherwise; onResume repeats the same check.
        if (dropboxStateValue != null && isAdded()) {
            dropboxStateValue.setText(AppGlobals.errorMessage == null ? R.string.sonostube_not_connected : R.string.sonostube_connected);
        }
        storageCleanerButton.setOnClickListener(new SettingsClickListener(this, (byte) 3));
        resetSonostubeButton.setOnClickListener(new SettingsClickListener(this, (byte) 4));
        rediscoverSonosButton.setOnClickListener(new SettingsClickListener(this, (byte) 5));
        discoverMySonosButton.setOnClickListener(new SettingsClickListener(this, (byte) 6));
        historyPlaybackButton.setOnClickListener(new SettingsClickListener(this, (byte) 7));
        historyPlaybackClearButton.setOnClickListener(new SettingsClickListener(this, (byte) 8));
        historySearchClearButton.setOnClickListener(new SettingsClickListener(this, (byte) 9));
        // Theming runs after all views are bound; then each entry gets its start icon, and some
        // get a help icon with their help string.
        CommonUtil.applySwitchTheme(view);
        CommonUtil.setStartIconWithDefaults(videoDelayTitle, R.drawable.ic_pl_stopwatch);
        CommonUtil.setStartIconWithDefaults(pipSwitch, R.drawable.ic_pl_pip);
        CommonUtil.setStartIconWithDefaults(pauseCallSwitch, R.drawable.ic_pl_call);
        CommonUtil.setStartIconWithDefaults(skipSegmentsSwitch, R.drawable.ic_pl_skip);
        CommonUtil.setStartIconWithDefaults(disableAlarmSwitch, R.drawable.ic_pl_alarm);
        CommonUtil.setStartIconWithDefaults(sleepTimerTitle, R.drawable.ic_pl_moon);
        CommonUtil.setStartIconWithDefaults(storageCleanerButton, R.drawable.ic_pl_eraser);
        CommonUtil.setStartIconWithDefaults(darkModeSwitch, R.drawable.ic_pl_dark);
        CommonUtil.setStartIconWithDefaults(englishUiSwitch, R.drawable.ic_pl_lang);
        CommonUtil.setStartIconWithDefaults(resetSonostubeButton, R.drawable.ic_pl_reset);
        CommonUtil.setStartIconWithDefaults(rediscoverSonosButton, R.drawable.ic_pl_discover);
        CommonUtil.setStartIconWithDefaults(discoverMySonosButton, R.drawable.ic_pl_swap);
        CommonUtil.setStartIconWithDefaults(dropboxStateTitle, R.drawable.ic_pl_cloud_check);
        CommonUtil.setStartIconWithDefaults(syncPushButton, R.drawable.ic_pl_cloud_up);
        CommonUtil.setStartIconWithDefaults(syncPullButton, R.drawable.ic_pl_cloud_down);
        CommonUtil.setStartIconWithDefaults(historyPlaybackButton, R.drawable.ic_pl_history);
        CommonUtil.setStartIconWithDefaults(historyPlaybackClearButton, R.drawable.ic_pl_trash);
        CommonUtil.setStartIconWithDefaults(historySearchClearButton, R.drawable.ic_pl_search_clear);
        CommonUtil.addHelpIcon(videoDelayTitle, R.string.sonostube_help_video_delay);
        CommonUtil.addHelpIcon(pipSwitch, R.string.sonostube_help_pip);
        CommonUtil.addHelpIcon(skipSegmentsSwitch, R.string.sonostube_help_skip_segments);
        CommonUtil.addHelpIcon(disableAlarmSwitch, R.string.sonostube_help_disable_alarm);
        CommonUtil.addHelpIcon(sleepTimerTitle, R.string.sonostube_help_sleep_timer);
        CommonUtil.addHelpIcon(storageCleanerButton, R.string.sonostube_help_clear_cache);
        CommonUtil.addHelpIcon(resetSonostubeButton, R.string.sonostube_help_reset);
        CommonUtil.addHelpIcon(rediscoverSonosButton, R.string.sonostube_help_rediscover);
        CommonUtil.addHelpIcon(discoverMySonosButton, R.string.sonostube_help_not_my_sonos);
        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Offsets go into the shared AppGlobals.marginRange array, index 0 for x and 1 for y, not
        // into the bundle.
        int[] margin = AppGlobals.marginRange;
        margin[0] = settingsScroll.getScrollX();
        margin[1] = settingsScroll.getScrollY();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Repeats the save from onSaveInstanceState, so the offsets are stored whenever the screen
        // is paused, even if no state is saved.
        int[] margin = AppGlobals.marginRange;
        margin[0] = settingsScroll.getScrollX();
        margin[1] = settingsScroll.getScrollY();
    }

    @Override
    public final void restoreScrollPosition() {
        // Posting defers the restore task to the scroll view's queue, so it runs on the UI thread
        // after the current work finishes.
        settingsScroll.post(new SonosTask(this, (byte) 0));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Window setup and the connection label are refreshed on every resume, since the label's
        // source may have changed while paused.
        Checks2.setupWindow(activity.getWindow());
        if (dropboxStateValue != null && isAdded())
            dropboxStateValue.setText(AppGlobals.errorMessage == null ? R.string.sonostube_not_connected : R.string.sonostube_connected);
    }
}
