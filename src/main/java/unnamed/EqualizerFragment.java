/*
 * Builds an equalizer screen for the key presetName. Bass, treble and loudness levels are read
 * from the AppGlobals caches, and night and speech row states from static maps, all under that
 * same key. Listeners are then attached to each control, and an EqualizerLoader thread is started
 * that is handed those same controls.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import frontier.sonostube.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class EqualizerFragment extends BaseFragment {
    public String presetName;
    public final AtomicReference bassJob = new AtomicReference<>();
    public final AtomicReference trebleJob = new AtomicReference<>();
    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order; it is
     * static, so all instances share it.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Static and keyed by presetName, so values survive across fragment instances; each value
     * follows applyRowState's rules.
     */
    public static final ConcurrentHashMap<String, Integer> nightSettings = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Integer> speechSettings = new ConcurrentHashMap<>();

    public EqualizerFragment() {
    }

    /**
     * The no-arg constructor leaves presetName null, which makes onCreateView close the screen.
     */
    public EqualizerFragment(String presetName) {
        this.presetName = presetName;
    }

    // A value of -1 hides the row; otherwise any non-zero value turns the switch on
    public static void applyRowState(View view, Switch toggle, Integer num) {
        // A null value (no entry) leaves visibility and the switch untouched; e.g. 0 shows the row
        // unchecked, 2 shows it checked, -1 sets it to GONE (8).
        if (num != null) {
            view.setVisibility(num.intValue() == -1 ? 8 : 0);
            if (num.intValue() != -1) {
                toggle.setChecked(num.intValue() != 0);
            }
        }
    }

    /**
     * Does not call super, so the base class's onDestroyView teardown does not run here.
     */
    @Override
    public final void onDestroyView() {
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.fragment_equalizer, viewGroup, false);
        // Without a key the screen closes itself but still returns the inflated view, since
        // onCreateView must return one.
        if (this.presetName == null) {
            close();
            return inflate;
        }
        TextView titleView = (TextView) inflate.findViewById(R.id.equalizer_title);
        titleView.setTypeface(AppGlobals.regularFont);
        // The room is looked up under the same key; if none is found, the title keeps its layout
        // text.
        RoomInfo room = (RoomInfo) AppGlobals.roomsById.get(this.presetName);
        if (room != null) {
            titleView.setText(room.roomName);
        }
        TextView bassTitle = (TextView) inflate.findViewById(R.id.equalizer_bass_title);
        bassTitle.setTypeface(AppGlobals.italicFont);
        SeekBar bassBar = (SeekBar) inflate.findViewById(R.id.equalizer_bass_bar);
        TextView bassNumber = (TextView) inflate.findViewById(R.id.equalizer_bass_number);
        bassNumber.setTypeface(AppGlobals.italicFont);
        TextView trebleTitle = (TextView) inflate.findViewById(R.id.equalizer_treble_title);
        trebleTitle.setTypeface(AppGlobals.italicFont);
        SeekBar trebleBar = (SeekBar) inflate.findViewById(R.id.equalizer_treble_bar);
        TextView trebleNumber = (TextView) inflate.findViewById(R.id.equalizer_treble_number);
        trebleNumber.setTypeface(AppGlobals.italicFont);
        Switch loudnessSwitch = (Switch) inflate.findViewById(R.id.equalizer_loudness);
        TextView loudnessTitle = (TextView) inflate.findViewById(R.id.equalizer_loudness_title);
        loudnessTitle.setTypeface(AppGlobals.italicFont);
        CommonUtil.applySeekBarTheme(bassBar);
        CommonUtil.applySeekBarTheme(trebleBar);
        bassNumber.setTextColor(CommonUtil.getSecondaryTextColor());
        trebleNumber.setTextColor(CommonUtil.getSecondaryTextColor());
        CommonUtil.applySwitchTheme(loudnessSwitch);
        View nightRow = inflate.findViewById(R.id.equalizer_night_row);
        View speechRow = inflate.findViewById(R.id.equalizer_speech_row);
        Switch nightSwitch = (Switch) inflate.findViewById(R.id.equalizer_night);
        Switch speechSwitch = (Switch) inflate.findViewById(R.id.equalizer_speech);
        TextView nightTitle = (TextView) inflate.findViewById(R.id.equalizer_night_title);
        nightTitle.setTypeface(AppGlobals.italicFont);
        TextView speechTitle = (TextView) inflate.findViewById(R.id.equalizer_speech_title);
        speechTitle.setTypeface(AppGlobals.italicFont);
        CommonUtil.applySwitchTheme(nightSwitch);
        CommonUtil.applySwitchTheme(speechSwitch);
        // Applied before the switch listeners are attached, so setting the initial checked state
        // fires no handler.
        applyRowState(nightRow, nightSwitch, nightSettings.get(this.presetName));
        applyRowState(speechRow, speechSwitch, speechSettings.get(this.presetName));
        // The byte tag tells the shared listener class which switch it serves: 0 for night, 1 for
        // speech, matched by the rows above.
        nightSwitch.setOnCheckedChangeListener(new SwitchToggleListener(this, nightSwitch, (byte) 0));
        speechSwitch.setOnCheckedChangeListener(new SwitchToggleListener(this, speechSwitch, (byte) 1));
        Button button = (Button) inflate.findViewById(R.id.equalizer_reset);
        button.setTypeface(AppGlobals.regularFont);
        Button button2 = (Button) inflate.findViewById(R.id.equalizer_ok);
        button2.setTypeface(AppGlobals.regularFont);
        // Reset receives both bars, the loudness switch and both number labels; OK uses the
        // generic click listener with tag 2.
        button.setOnClickListener(new ResetClickListener(this, bassBar, trebleBar, loudnessSwitch, bassNumber, trebleNumber));
        button2.setOnClickListener(new FragmentClickListener(this, (byte) 2));
        // Missing cache entries fall back to bass 0, treble 0 and loudness off.
        Integer savedBass = (Integer) AppGlobals.searchCache.get(this.presetName);
        Integer bass = savedBass == null ? 0 : savedBass;
        Integer savedTreble = (Integer) AppGlobals.videoCache.get(this.presetName);
        Integer treble = savedTreble == null ? 0 : savedTreble;
        Boolean savedLoudness = (Boolean) AppGlobals.playlistCache.get(this.presetName);
        Boolean loudness = savedLoudness == null ? Boolean.FALSE : savedLoudness;
        // Bars run from 0 to 20 for levels -10 to +10
        bassBar.setProgress(bass.intValue() + 10);
        trebleBar.setProgress(treble.intValue() + 10);
        loudnessSwitch.setChecked(loudness.booleanValue());
        // The labels show the raw level, so a saved bass of -3 shows "-3" while its bar sits at 7.
        bassNumber.setText(String.valueOf(bass));
        trebleNumber.setText(String.valueOf(treble));
        // Change listeners are attached only after the initial progress and checked states are
        // set, so those assignments trigger no handler.
        bassBar.setOnSeekBarChangeListener(new SeekBarHandler(this, bassNumber, (byte) 0));
        trebleBar.setOnSeekBarChangeListener(new SeekBarHandler(this, trebleNumber, (byte) 1));
        loudnessSwitch.setOnCheckedChangeListener(new CheckedChangeAction(this, (byte) 1));
        new Thread(new EqualizerLoader(this, bassBar, bassNumber, trebleBar, trebleNumber, loudnessSwitch, nightRow, nightSwitch, speechRow, speechSwitch)).start();
        return inflate;
    }
}
