/*
 * Handles the dialogs of a SettingsFragment. onChoice applies a sleep-timer choice. onEvent acts
 * on a confirmed dialog according to the option byte fixed at construction: 0 clears the saved IPs
 * and opens DiscoveryActivity, 1 restores the default settings, 2 clears playback history and 3
 * clears search history. Any other value deletes the cached files under files/tmp. Both paths read
 * and write shared static state in AppGlobals and persist changes through SharedPreferences.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.SearchView.MaterialSearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public final class OptionDialogListener implements EventListener, ChoiceListener {
    @Override // unnamed.ChoiceListener
    public final void onChoice(int i) {
        // The chosen list index is mapped to minutes through SLEEP_TIMER_OPTIONS_MINUTES; a value
        // of zero or less switches the timer off.
        int[] iArr = SettingsFragment.SLEEP_TIMER_OPTIONS_MINUTES;
        final int i2 = iArr[i];
        SettingsFragment settingsFragment = this.host;
        Timer timer = settingsFragment.sleepTimer;
        // Any running timer is cancelled first, so at most one periodic task is scheduled at a
        // time.
        if (timer != null) {
            timer.cancel();
            settingsFragment.sleepTimer = null;
        }
        if (i2 <= 0) {
            ConcurrentHashMap registry = SharedRegistry.entries;
            Logger3.d("Sleep timer: off");
            AppGlobals.downloadProgress.clear();
            Timer timer2 = settingsFragment.sleepTimer;
            if (timer2 != null) {
                timer2.cancel();
                settingsFragment.sleepTimer = null;
            }
            settingsFragment.sleepTimerMinutes = 0;
            settingsFragment.updateSleepTimerText();
            return;
        }
        // downloadProgress is cleared only when no timer was set before, so changing the length of
        // a running timer keeps it.
        if (settingsFragment.sleepTimerMinutes <= 0) {
            AppGlobals.downloadProgress.clear();
        }
        settingsFragment.sleepTimerMinutes = i2;
        settingsFragment.pendingRetries = i2;
        Integer num = (Integer) AppGlobals.channelCache.get(AppGlobals.lastError);
        // In offline mode, when a cached value exists for lastError, longitude becomes that value
        // divided by the minutes, never below zero; for example, 30 over 15 minutes gives 2.0.
        if (AppGlobals.isOffline && num != null) {
            AppGlobals.latitude = 0.0d;
            AppGlobals.longitude = Math.max(0.0d, (double) num.intValue() / settingsFragment.sleepTimerMinutes);
        }
        String message = "Sleep timer: " + i2 + " min";
        ConcurrentHashMap registry = SharedRegistry.entries;
        Logger3.d(message);
        settingsFragment.sleepTimer = new Timer();
        // The PollTask first runs one minute after scheduling and then every minute after that.
        settingsFragment.sleepTimer.schedule(new PollTask(settingsFragment), 60000L, 60000L);
        settingsFragment.updateSleepTimerText();
    }

    @Override // unnamed.EventListener
    public final void onEvent(Dialog2 dialog2, Bundle2 bundle2) {
        switch (this.option) {
            case 0:
                dialog2.dismiss();
                final SettingsFragment settingsFragment = this.host;
                // The dialog is dismissed before the work starts. A MediaTaskRunnable runs on its
                // own new thread. An ArrayIndexOutOfBoundsException from the clear is swallowed so
                // the reset still goes on.
                new Thread(new MediaTaskRunnable((byte) 13)).start();
                try {
                    AppGlobals.pendingDownloads.clear();
                } catch (ArrayIndexOutOfBoundsException unused) {
                }
                try {
                    SharedPreferences.Editor edit = AppGlobals.sharedPrefs.edit();
                    // The saved IP list is removed from the preferences before DiscoveryActivity
                    // is started.
                    edit.remove(settingsFragment.getString(R.string.key_saved_ips));
                    edit.apply();
                } catch (IllegalStateException unused2) {
                }
                settingsFragment.startActivity(new Intent(settingsFragment.activity, (Class<?>) DiscoveryActivity.class));
                return;
            case 1:
                SettingsFragment settingsFragment2 = this.host;
                SharedPreferences.Editor edit2 = AppGlobals.sharedPrefs.edit();
                // Each setting below is reset in AppGlobals, written to the same editor and
                // mirrored in its control; the editor is applied once, after all the puts.
                AppGlobals.selectedQuality = "auto";
                edit2.putString(settingsFragment2.getString(R.string.key_preferred_media_type), AppGlobals.selectedQuality);
                MediaTypeAdapter mediaTypeAdapter = settingsFragment2.mediaTypeAdapter;
                mediaTypeAdapter.activity.runOnUiThread(new AdapterUpdateTask(mediaTypeAdapter, (byte) 1));
                VideoPlaybackController videoPlaybackController = settingsFragment2.activity.playerController;
                if (videoPlaybackController != null) {
                    videoPlaybackController.activity.runOnUiThread(new PlayerActionTask2(videoPlaybackController, (byte) 6));
                }
                // AppGlobals.volume holds the value stored under key_video_delay. The status
                // updater is shifted by the negated old value in milliseconds before it is zeroed;
                // for example, 1.5 gives -1500.
                long delayMs = Math.round(-AppGlobals.volume * 1000.0f);
                AppGlobals.volume = 0.0f;
                settingsFragment2.activity.statusUpdater.adjustDelay(delayMs);
                edit2.putFloat(settingsFragment2.getString(R.string.key_video_delay), AppGlobals.volume);
                // The seek bar position is value times 10 plus 20, so the reset value of 0 puts
                // the bar at 20.
                settingsFragment2.videoDelayBar.setProgress(Math.round(AppGlobals.volume * 10.0f) + 20);
                settingsFragment2.videoDelayNumber.setText(String.format(Locale.US, "%.1fs", Float.valueOf(AppGlobals.volume)));
                AppGlobals.wifiOnly = true;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_enable_pip), AppGlobals.wifiOnly);
                settingsFragment2.pipSwitch.setChecked(AppGlobals.wifiOnly);
                AppGlobals.isMuted = false;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_pause_call), AppGlobals.isMuted);
                settingsFragment2.pauseCallSwitch.setChecked(AppGlobals.isMuted);
                AppGlobals.showHints = true;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_skip_segments), AppGlobals.showHints);
                settingsFragment2.skipSegmentsSwitch.setChecked(AppGlobals.showHints);
                AppGlobals.isFullscreen = false;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_disable_alarm), AppGlobals.isFullscreen);
                settingsFragment2.disableAlarmSwitch.setChecked(AppGlobals.isFullscreen);
                AppGlobals.isOffline = false;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_enable_volume_decrease), AppGlobals.isOffline);
                AppGlobals.isVisible = true;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_autoplay), AppGlobals.isVisible);
                AppGlobals.autoHide = true;
                edit2.putBoolean(settingsFragment2.getString(R.string.key_dark_mode), AppGlobals.autoHide);
                settingsFragment2.darkModeSwitch.setChecked(AppGlobals.autoHide);
                edit2.apply();
                Context context = settingsFragment2.activity;
                List regionCodes = SearchFragment.regionCodes;
                // The stored region code is removed in a separate edit that is applied on its own.
                AppGlobals.sharedPrefs.edit().remove(context.getString(R.string.key_sel_region_code)).apply();
                // scope takes selectedId, and SearchFragment is flagged to reload, only when the
                // two differ.
                if (!AppGlobals.selectedId.equals(AppGlobals.scope)) {
                    AppGlobals.scope = AppGlobals.selectedId;
                    SearchFragment.needsReload = true;
                }
                // The dark theme is set and the navigation bar is given the matching navi_dark
                // color.
                settingsFragment2.activity.setTheme(R.style.theme_dark);
                WindowUtil.setNavigationBarColor(settingsFragment2.activity.getWindow(), settingsFragment2.getResources().getColor(R.color.navi_dark, null));
                Timer timer2 = settingsFragment2.sleepTimer;
                if (timer2 != null) {
                    timer2.cancel();
                    settingsFragment2.sleepTimer = null;
                }
                settingsFragment2.sleepTimerMinutes = 0;
                settingsFragment2.updateSleepTimerText();
                FragmentRegistry fragmentRegistry = settingsFragment2.activity.getFragmentRegistry();
                // The fragment is detached in one committed transaction, then a second transaction
                // holding a FragmentOp for the same fragment is committed.
                FragmentTransactionRecord transaction = new FragmentTransactionRecord(fragmentRegistry);
                transaction.detach(settingsFragment2);
                transaction.commit();
                transaction = new FragmentTransactionRecord(fragmentRegistry);
                transaction.addOp(new FragmentOp(7, settingsFragment2));
                transaction.commit();
                settingsFragment2.activity.applyThemeColors();
                settingsFragment2.activity.playerLayout.applyTheme();
                settingsFragment2.activity.playbackNotifier.refreshColors();
                dialog2.dismiss();
                return;
            case 2:
                // The in-memory history is cleared, the stored history is replaced with an empty
                // string, and a toast confirms the change.
                try {
                    AppGlobals.historyItems.clear();
                } catch (ArrayIndexOutOfBoundsException unused3) {
                }
                SharedPreferences.Editor edit3 = AppGlobals.sharedPrefs.edit();
                edit3.putString(this.host.getString(R.string.key_playback_history), "");
                edit3.apply();
                this.host.activity.showResourceToast(R.string.sonostube_playback_history_cleared);
                dialog2.dismiss();
                return;
            case 3:
                // A SearchFragment is created and stored on the activity if none exists, so its
                // search view is available for the clear below.
                MainActivity mainActivity = this.host.activity;
                SearchFragment searchFragment = mainActivity.searchFragment;
                if (searchFragment == null) {
                    searchFragment = new SearchFragment();
                    mainActivity.searchFragment = searchFragment;
                }
                MaterialSearchView materialSearchView = searchFragment.materialSearchView;
                // Locking on the search view keeps the clear and the preference removal from
                // interleaving with other code synchronized on that view.
                synchronized (materialSearchView) {
                    try {
                        AppGlobals.pendingItems.clear();
                    } catch (ArrayIndexOutOfBoundsException unused4) {
                    }
                    SharedPreferences.Editor edit4 = AppGlobals.sharedPrefs.edit();
                    edit4.remove(materialSearchView.context.getString(R.string.key_search_history));
                    edit4.apply();
                }
                this.host.activity.showResourceToast(R.string.sonostube_search_history_cleared);
                dialog2.dismiss();
                return;
            default:
                String obj = this.host.activity.getFilesDir().toString();
                File file = new File(obj + "/tmp");
                if (file.exists()) {
                    List list;
                    MediaItem2 mediaItem2;
                    // the file of the item currently playing is kept
                    if (AppGlobals.isLoaded && (mediaItem2 = AppGlobals.primaryPlayer) != null) {
                        list = Collections.singletonList(mediaItem2.id);
                    } else {
                        list = Collections.emptyList();
                    }
                    // Listing and deleting run while holding the QueueUtil class lock. A null
                    // result from listFiles, as for an I/O error, skips deletion.
                    synchronized (QueueUtil.class) {
                        File[] listFiles = file.listFiles();
                        if (listFiles != null) {
                            ArrayList arrayList = new ArrayList();
                            for (File file2 : listFiles) {
                                arrayList.add(file2.getName());
                            }
                            ArrayList arrayList2 = new ArrayList();
                            for (Object obj2 : arrayList) {
                                // Names for which HttpClient2.matchesAny returns true against the
                                // keep list are spared.
                                if (!HttpClient2.matchesAny((String) obj2, list)) {
                                    arrayList2.add(obj2);
                                }
                            }
                            for (Object obj3 : arrayList2) {
                                new File(file, (String) obj3).delete();
                            }
                        }
                    }
                }
                dialog2.dismiss();
                return;
        }
    }

    /**
     * Chooses the onEvent branch: 0 to 3 pick specific actions, and any other value clears the
     * temporary files.
     */
    public final byte option;

    public final SettingsFragment host;

    public OptionDialogListener(SettingsFragment settingsFragment, byte b) {
        this.option = b;
        this.host = settingsFragment;
    }
}
