/*
 * Settings screen click listener with one branch per type value. Types 0 and 1 ask to confirm a
 * push or a pull while holding the DialogState class lock; type 2 opens the sleep timer picker;
 * types 3, 4, 5, 8 and every unmatched value ask to confirm clearing the player cache, a reset, a
 * rediscovery, clearing playback history or clearing search history. Type 6 starts discovery on a
 * new thread, and 7 opens the playback history. Each confirmation dialog hands its buttons to
 * listeners built with a type code.
 */
package unnamed;

import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;

public final class SettingsClickListener implements View.OnClickListener {
    public final byte type;
    public final SettingsFragment fragment;

    public SettingsClickListener(SettingsFragment settingsFragment, byte type) {
        this.type = type;
        this.fragment = settingsFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        byte type = this.type;
        SettingsFragment settingsFragment = this.fragment;
        switch (type) {
            case 0: {
                MainActivity mainActivity = settingsFragment.activity;
                // Holding the DialogState class lock serializes building and showing this dialog
                // with other code that locks the same class.
                synchronized (DialogState.class) {
                    MaterialDialogBuilder builder = new MaterialDialogBuilder(mainActivity);
                    builder.setTitleFromAppName();
                    builder.content = mainActivity.getString(R.string.sonostube_dropbox_push_confirm);
                    // Canceling by back press, canceling by outside touch and automatic dismissal
                    // are all switched off.
                    builder.cancelable = false;
                    builder.canceledOnTouchOutside = false;
                    builder.autoDismiss = false;
                    // Yes goes on the negative button with MainActivityActions code 10 and No on
                    // the positive one with Preconditions code 15; swapping them would swap which
                    // button triggers the push.
                    builder.setNegativeText(R.string.sonostube_Yes);
                    builder.negativeListener = new MainActivityActions(mainActivity, (byte) 10);
                    builder.setPositiveText(R.string.sonostube_No);
                    builder.positiveListener = new Preconditions((byte) 15);
                    builder.showDialog();
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = settingsFragment.activity;
                synchronized (DialogState.class) {
                    MaterialDialogBuilder builder = new MaterialDialogBuilder(mainActivity);
                    builder.setTitleFromAppName();
                    builder.content = mainActivity.getString(R.string.sonostube_dropbox_pull_confirm);
                    builder.cancelable = false;
                    builder.canceledOnTouchOutside = false;
                    builder.autoDismiss = false;
                    // Same layout as type 0, but with the pull text and MainActivityActions code
                    // 9.
                    builder.setNegativeText(R.string.sonostube_Yes);
                    builder.negativeListener = new MainActivityActions(mainActivity, (byte) 9);
                    builder.setPositiveText(R.string.sonostube_No);
                    builder.positiveListener = new Preconditions((byte) 14);
                    builder.showDialog();
                }
                return;
            }
            case 2: {
                // A fragment commit after the state is saved throws IllegalStateException, so the
                // click is dropped in that case.
                if (settingsFragment.activity.getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                ArrayList labels = new ArrayList();
                int selectedIndex = 0;
                int index = 0;
                while (true) {
                    int[] options = SettingsFragment.SLEEP_TIMER_OPTIONS_MINUTES;
                    // Only the first six options are listed; once they are, the picker opens with
                    // listener code 5 for a choice and code 6 for its switch.
                    if (index >= 6) {
                        PickSheetFragment pickSheetFragment = PickSheetFragment.newInstance(settingsFragment.getString(R.string.sonostube_sleep_timer), labels, selectedIndex, new OptionDialogListener(settingsFragment, (byte) 5));
                        String fadeTitle = settingsFragment.getString(R.string.sonostube_sleep_timer_fade_volume_title);
                        // The switch starts checked according to AppGlobals.isOffline.
                        boolean fadeVolume = AppGlobals.isOffline;
                        OptionDialogListener optionDialogListener = new OptionDialogListener(settingsFragment, (byte) 6);
                        pickSheetFragment.switchLabel = fadeTitle;
                        pickSheetFragment.switchChecked = fadeVolume;
                        pickSheetFragment.tapHandler = optionDialogListener;
                        pickSheetFragment.show(settingsFragment.activity.getSupportFragmentManager(), "Sleep_Timer_Fragment");
                        return;
                    }
                    int minutes = options[index];
                    // 0 shows the off text, 60 one hour, 120 two hours, and any other value its
                    // number plus the minutes word, so 30 shows "30 minutes".
                    labels.add(minutes != 0 ? minutes != 60 ? minutes != 120 ? minutes + " " + settingsFragment.getString(R.string.sonostube_minutes) : settingsFragment.getString(R.string.sonostube_two_hours) : settingsFragment.getString(R.string.sonostube_one_hour) : settingsFragment.getString(R.string.sonostube_off));
                    // An option is preselected only while sleepTimerMinutes is positive and the
                    // option equals pendingRetries; otherwise index 0 stays selected, and a later
                    // match overrides an earlier one.
                    if (settingsFragment.sleepTimerMinutes > 0 && options[index] == settingsFragment.pendingRetries) {
                        selectedIndex = index;
                    }
                    index++;
                }
            }
            case 3: {
                MaterialDialogBuilder builder = new MaterialDialogBuilder(settingsFragment.activity);
                builder.setTitleFromAppName();
                // The text is the action's label plus a question mark; OK sits on the negative
                // button and cancel on the positive one.
                builder.content = settingsFragment.getString(R.string.sonostube_clear_player_cache) + "?";
                builder.cancelable = false;
                builder.canceledOnTouchOutside = false;
                builder.autoDismiss = false;
                builder.setNegativeText(R.string.sonostube_OK);
                // OK is wired to OptionDialogListener code 4 and cancel to Preconditions code 9.
                builder.negativeListener = new OptionDialogListener(settingsFragment, (byte) 4);
                builder.setPositiveText(R.string.sonostube_cancel);
                builder.positiveListener = new Preconditions((byte) 9);
                builder.showDialog();
                return;
            }
            case 4: {
                MaterialDialogBuilder builder = new MaterialDialogBuilder(settingsFragment.activity);
                builder.setTitleFromAppName();
                builder.content = settingsFragment.getString(R.string.sonostube_reset_sonostube) + "?";
                builder.cancelable = false;
                builder.canceledOnTouchOutside = false;
                builder.autoDismiss = false;
                builder.setNegativeText(R.string.sonostube_OK);
                // For the reset, OK uses OptionDialogListener code 1 and cancel Preconditions code
                // 6.
                builder.negativeListener = new OptionDialogListener(settingsFragment, (byte) 1);
                builder.setPositiveText(R.string.sonostube_cancel);
                builder.positiveListener = new Preconditions((byte) 6);
                builder.showDialog();
                return;
            }
            case 5: {
                MaterialDialogBuilder builder = new MaterialDialogBuilder(settingsFragment.activity);
                builder.setTitleFromAppName();
                builder.content = settingsFragment.getString(R.string.sonostube_rediscover_sonos_system) + "?";
                builder.cancelable = false;
                builder.canceledOnTouchOutside = false;
                builder.autoDismiss = false;
                builder.setNegativeText(R.string.sonostube_OK);
                // For rediscovery, OK uses OptionDialogListener code 0 and cancel Preconditions
                // code 5.
                builder.negativeListener = new OptionDialogListener(settingsFragment, (byte) 0);
                builder.setPositiveText(R.string.sonostube_cancel);
                builder.positiveListener = new Preconditions((byte) 5);
                builder.showDialog();
                return;
            }
            case 6:
                // isStarted is set before the thread starts, so further clicks return early while
                // it stays true; the toast reports that discovery has begun.
                if (settingsFragment.isStarted) {
                    return;
                }
                settingsFragment.isStarted = true;
                settingsFragment.activity.showResourceToast(R.string.sonostube_discovery_info_discovering);
                new Thread(new SonosTask(settingsFragment, (byte) 1)).start();
                return;
            case 7:
                // An empty history only shows a toast; otherwise a new history fragment is shown
                // with the tag Playback_History_Fragment.
                if (AppGlobals.historyItems.isEmpty()) {
                    settingsFragment.activity.showResourceToast(R.string.sonostube_no_playback_history);
                    return;
                }
                PlaybackHistoryFragment playbackHistoryFragment = new PlaybackHistoryFragment();
                settingsFragment.activity.showContentFragment(playbackHistoryFragment, "Playback_History_Fragment");
                return;
            case 8: {
                MaterialDialogBuilder builder = new MaterialDialogBuilder(settingsFragment.activity);
                builder.setTitleFromAppName();
                builder.content = settingsFragment.getString(R.string.sonostube_clear_playback_history) + "?";
                builder.cancelable = false;
                builder.canceledOnTouchOutside = false;
                builder.autoDismiss = false;
                builder.setNegativeText(R.string.sonostube_OK);
                // Clearing playback history uses OptionDialogListener code 2 on OK and
                // Preconditions code 7 on cancel.
                builder.negativeListener = new OptionDialogListener(settingsFragment, (byte) 2);
                builder.setPositiveText(R.string.sonostube_cancel);
                builder.positiveListener = new Preconditions((byte) 7);
                builder.showDialog();
                return;
            }
            // Handles every type not matched above, with OptionDialogListener code 3 on OK and
            // Preconditions code 8 on cancel.
            default: {
                MaterialDialogBuilder builder = new MaterialDialogBuilder(settingsFragment.activity);
                builder.setTitleFromAppName();
                builder.content = settingsFragment.getString(R.string.sonostube_clear_search_history) + "?";
                builder.cancelable = false;
                builder.canceledOnTouchOutside = false;
                builder.autoDismiss = false;
                builder.setNegativeText(R.string.sonostube_OK);
                builder.negativeListener = new OptionDialogListener(settingsFragment, (byte) 3);
                builder.setPositiveText(R.string.sonostube_cancel);
                builder.positiveListener = new Preconditions((byte) 8);
                builder.showDialog();
                return;
            }
        }
    }
}
