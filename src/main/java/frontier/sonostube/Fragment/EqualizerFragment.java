/*
 * A dialog that shows the stored bass, treble and loudness for one room from the Utils maps and
 * sends each change to the SonosController kept in Utils.allControllers under selUUID. All
 * controller calls run off the UI thread. Seek-bar changes go through one shared executor, while
 * reset, loudness, night and speech each start their own thread. The Utils maps change only when a
 * controller call returns non-null. Night and speech values are read in the background and bound
 * by bindEQ.
 */
package frontier.sonostube.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bass, treble, loudness, night sound and speech enhancement dialog for the controller keyed by
 * selUUID. SeekBar progress is the
 * level plus 10. For example, level -3 shows as progress 7, and progress 10 means level 0.
 */
public class EqualizerFragment extends BaseDialogFragment {
    /**
     * The executor is static, so one thread serves every instance of the dialog. Bass and treble
     * sends run strictly in the order they were submitted.
     */
    private static final ExecutorService EQ_EXECUTOR = Executors.newSingleThreadExecutor();
    private String selUUID;

    public static EqualizerFragment newInstance(String selUUID) {
        EqualizerFragment fragment = new EqualizerFragment(selUUID);
        Bundle args = new Bundle();
        args.putString("selUUID", selUUID);
        fragment.setArguments(args);
        return fragment;
    }

    public EqualizerFragment() {
    }

    private EqualizerFragment(String selUUID) {
        this.selUUID = selUUID;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selUUID = args.getString("selUUID");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_equalizer, container, false);

        TextView zoneName = view.findViewById(R.id.equalizer_title);
        zoneName.setTypeface(Utils.boldPanton);

        // If no controller is stored for selUUID, the title keeps its layout text and the rest of
        // the dialog still builds.
        SonosController controller = Utils.allControllers.get(selUUID);
        if (controller != null) {
            zoneName.setText(controller.name);
        }

        TextView tvBassTitle = view.findViewById(R.id.equalizer_bass_title);
        tvBassTitle.setTypeface(Utils.semiBoldPanton);
        final SeekBar sbBass = view.findViewById(R.id.equalizer_bass_bar);
        final TextView tvBassNum = view.findViewById(R.id.equalizer_bass_number);
        tvBassNum.setTypeface(Utils.regularPanton);

        TextView tvTrebleTitle = view.findViewById(R.id.equalizer_treble_title);
        tvTrebleTitle.setTypeface(Utils.semiBoldPanton);
        final SeekBar sbTreble = view.findViewById(R.id.equalizer_treble_bar);
        final TextView tvTrebleNum = view.findViewById(R.id.equalizer_treble_number);
        tvTrebleNum.setTypeface(Utils.regularPanton);

        final Switch swLoudness = view.findViewById(R.id.equalizer_loudness);
        swLoudness.setTypeface(Utils.semiBoldPanton);

        Button btnReset = view.findViewById(R.id.equalizer_reset);
        btnReset.setTypeface(Utils.semiBoldPanton);
        Button btnOK = view.findViewById(R.id.equalizer_ok);
        btnOK.setTypeface(Utils.semiBoldPanton);

        btnReset.setOnClickListener((View v) -> {
            // Setting progress to 10 fires the seek-bar listeners when the value changes, so
            // setBass(0) and setTreble(0) are also queued. Setting loudness to true likewise fires
            // its listener if the switch was off.
            new Thread(() -> {
                SonosController controller1 = Utils.allControllers.get(selUUID);

                if (controller1 != null && controller1.resetEQ(0, 0, true) != null) {
                    activity.runOnUiThread(() -> {
                        sbBass.setProgress(10);
                        sbTreble.setProgress(10);
                        swLoudness.setChecked(true);
                        tvBassNum.setText("0");
                        tvTrebleNum.setText("0");
                    });

                    // These writes run on the background thread, after the UI update has been
                    // posted.
                    Utils.basses.put(selUUID, 0);
                    Utils.trebles.put(selUUID, 0);
                    Utils.loudnesses.put(selUUID, true);
                }
            }).start();
        });

        btnOK.setOnClickListener((View v) -> {
            dismiss();
        });

        // A room with no stored value starts at 0, 0 and off. For example, a missing bass gives
        // progress 10 and the text "0".
        Integer bass = Utils.basses.get(selUUID);
        if (bass == null) {
            bass = 0;
        }
        Integer treble = Utils.trebles.get(selUUID);
        if (treble == null) {
            treble = 0;
        }
        Boolean loudness = Utils.loudnesses.get(selUUID);
        if (loudness == null) {
            loudness = false;
        }
        // These values are set before any listener is attached, so showing the stored values sends
        // nothing to the room.
        sbBass.setProgress(bass + 10);
        sbTreble.setProgress(treble + 10);
        swLoudness.setChecked(loudness);
        tvBassNum.setText(String.valueOf(bass));
        tvTrebleNum.setText(String.valueOf(treble));

        sbBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
                // This listener runs for every progress change, user or programmatic, and each
                // change is queued, in order, on one shared background thread.
                final int bass = progress - 10;

                // Each event captures its own level. A drag therefore queues one send per step,
                // and the number text changes only after the room accepts a level, so it can lag
                // behind the bar.
                Runnable runnable = () -> {
                    SonosController controller1 = Utils.allControllers.get(selUUID);

                    if (controller1 != null) {
                        if (controller1.setBass(bass) != null) {
                            activity.runOnUiThread(() -> {
                                tvBassNum.setText(String.valueOf(bass));
                            });

                            Utils.basses.put(selUUID, bass);
                        }
                    }
                };
                EQ_EXECUTOR.execute(runnable);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        sbTreble.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
                // The same mapping applies as for bass. For example, progress 15 gives treble 5
                // and progress 0 gives -10.
                final int treble = progress - 10;

                Runnable runnable = () -> {
                    SonosController controller1 = Utils.allControllers.get(selUUID);

                    if (controller1 != null) {
                        if (controller1.setTreble(treble) != null) {
                            activity.runOnUiThread(() -> {
                                tvTrebleNum.setText(String.valueOf(treble));
                            });

                            Utils.trebles.put(selUUID, treble);
                        }
                    }
                };
                EQ_EXECUTOR.execute(runnable);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        swLoudness.setOnCheckedChangeListener((buttonView, checked) -> {
            // Each toggle starts its own thread instead of using the shared executor, so nothing
            // orders quick successive toggles.
            new Thread(() -> {
                SonosController controller1 = Utils.allControllers.get(selUUID);

                if (controller1 != null && controller1.setLoudness(checked) != null) {
                    Utils.loudnesses.put(selUUID, checked);
                }
            }).start();
        });

        // Night sound and speech enhancement show only when the room answers them; the rows stay
        // hidden until it does, so a model without them (or no answer) shows bass, treble and
        // loudness alone.
        final View nightRow = view.findViewById(R.id.equalizer_night_row);
        final View speechRow = view.findViewById(R.id.equalizer_speech_row);
        final Switch swNight = view.findViewById(R.id.equalizer_night);
        final Switch swSpeech = view.findViewById(R.id.equalizer_speech);
        nightRow.setVisibility(View.GONE);
        speechRow.setVisibility(View.GONE);
        new Thread(() -> {
            SonosController controller1 = Utils.allControllers.get(selUUID);
            // Without a controller the thread ends and both rows stay hidden.
            if (controller1 == null) return;
            // Both values are read on this one thread, then a single UI post binds them together.
            // A null result means the room gave no value.
            final Integer night = controller1.getEQ("NightMode");
            final Integer speech = controller1.getEQ("DialogLevel");
            activity.runOnUiThread(() -> {
                bindEQ(nightRow, swNight, night, "NightMode");
                bindEQ(speechRow, swSpeech, speech, "DialogLevel");
            });
        }).start();

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Shows the room's value, then sends each change of the switch to the room.
    private void bindEQ(View row, Switch sw, Integer value, String type) {
        // A null value leaves the row hidden with no listener, so nothing is ever sent for that
        // setting.
        if (value == null) return;
        // Any non-zero value counts as on; for example, 2 shows as checked. The check is set
        // before the listener is attached, so it is not echoed back to the room.
        sw.setChecked(value != 0);
        row.setVisibility(View.VISIBLE);
        sw.setOnCheckedChangeListener((buttonView, checked) -> new Thread(() -> {
            SonosController controller1 = Utils.allControllers.get(selUUID);
            // The switch sends 1 or 0 and ignores the result. No Utils map keeps these values, so
            // they are read again each time the dialog opens.
            if (controller1 != null) controller1.setEQ(type, checked ? 1 : 0);
        }).start());
    }

    /**
     * Nothing extra is saved here; selUUID is restored from the arguments in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
