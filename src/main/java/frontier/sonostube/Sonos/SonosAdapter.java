package frontier.sonostube.Sonos;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.EqualizerFragment;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The room list of the search page's room button: the rows Utils.updateControllers builds in
 * Utils.sonosIndices. A group row plays on, splits or pauses its group; a room row plays on its
 * room (taking it out of its group), groups it with rooms picked in a SonosSelectAdapter list or
 * takes it out of its group, sets its volume and mute, pauses it and opens its equalizer. The
 * commands run one after another on a worker thread; the topology is read again after each.
 */
public class SonosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MainActivity activity;

    public SonosAdapter(MainActivity activity) {
        this.activity = activity;
        // The rows show each room's volume and mute, read once when the list opens.
        run(() -> {
            for (SonosController room : new ArrayList<>(Utils.allControllers.values())) {
                Utils.volumes.put(room.uuid, room.getVolume());
                Utils.mutes.put(room.uuid, room.getMute());
            }
        }, false);
    }

    @Override
    public int getItemViewType(int position) {
        return Utils.sonosIndices.get(position).sonosRow.ordinal();
    }

    @Override
    public int getItemCount() {
        return Utils.sonosIndices.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == SonosIndex.SonosRow.Group.ordinal())
            return new SonosGroupHolder(inflater.inflate(R.layout.sonos_group_item, parent, false));
        if (viewType == SonosIndex.SonosRow.Single.ordinal())
            return new SonosUngroupedHolder(inflater.inflate(R.layout.sonos_ungrouped_item, parent, false));
        return new SonosRoomHolder(inflater.inflate(R.layout.sonos_room_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SonosIndex index = Utils.sonosIndices.get(position);
        final SonosController room = Utils.allControllers.get(index.uuid);
        if (holder instanceof SonosGroupHolder) {
            SonosGroupHolder group = (SonosGroupHolder) holder;
            group.bnTitle.setText(index.name);
            group.bnTitle.setOnClickListener(v -> select(index.uuid, false));
            // Every member but the coordinator leaves, so each room is a group of its own.
            group.bnUngroup.setOnClickListener(v -> run(() -> {
                List<String> members = Utils.allGroups.get(index.uuid);
                if (members != null) for (String member : new ArrayList<>(members)) {
                    SonosController controller = Utils.allControllers.get(member);
                    if (controller != null && !member.equals(index.uuid)) controller.removeFromGroup();
                }
            }, true));
            group.ibPauseGroup.setOnClickListener(v -> { if (room != null) run(room::pause, false); });
        } else if (holder instanceof SonosRoomHolder && room != null) {
            SonosRoomHolder row = (SonosRoomHolder) holder;
            boolean grouped = !index.groupUUID.isEmpty();
            boolean current = index.uuid.equals(Utils.curUUID) || index.groupUUID.equals(Utils.curUUID);
            row.rlRoom.setBackgroundTintList(current ? ColorStateList.valueOf(activity.getColor(R.color.red_light)) : null);
            row.bnTitle.setText(index.name);
            row.bnTitle.setOnClickListener(v -> select(index.uuid, grouped));
            // With one room there is nothing to group with. A grouped room's group row has the
            // pause button.
            row.bnGroup.setVisibility(Utils.allControllers.size() > 1 ? View.VISIBLE : View.GONE);
            row.bnGroup.setText(grouped ? R.string.sonostube_group_leave : R.string.sonostube_group_join);
            row.bnGroup.setOnClickListener(v -> {
                if (grouped) run(room::removeFromGroup, true);
                else selectRoomsFor(index);
            });
            row.ibPauseRoom.setVisibility(grouped ? View.GONE : View.VISIBLE);
            row.ibPauseRoom.setOnClickListener(v -> run(room::pause, false));
            Integer volume = Utils.volumes.get(room.uuid);
            row.sbVolume.setProgress(volume == null ? 0 : volume);
            row.sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int level = seekBar.getProgress();
                    run(() -> { if (room.setVolume(level) != null) Utils.volumes.put(room.uuid, level); }, false);
                }
            });
            row.ibVolume.setImageResource(Boolean.TRUE.equals(Utils.mutes.get(room.uuid)) ? R.drawable.ic_pl_volume_off : R.drawable.ic_pl_volume);
            row.ibVolume.setOnClickListener(v -> run(() -> {
                boolean mute = !room.getMute();
                if (room.setMute(mute) != null) Utils.mutes.put(room.uuid, mute);
            }, false));
            row.ibEqualizer.setOnClickListener(v -> activity.setFragment(EqualizerFragment.newInstance(room.uuid), "Equalizer_Fragment"));
        }
    }

    /**
     * Plays on the room or group from now on: the room that played is paused, the current item is
     * handed to the new one and the phone's player picks up where it was.
     */
    private void select(String uuid, boolean leaveGroup) {
        if (uuid.equals(Utils.curUUID) && !leaveGroup) return;
        final boolean playing = activity.playerUtility.isPlaying();
        if (playing) activity.playerUtility.pauseVideo(false, false);
        run(() -> {
            SonosController room = Utils.allControllers.get(uuid);
            SonosController previous = Utils.curUUID == null ? null : Utils.allControllers.get(Utils.curUUID);
            if (room == null) return;
            if (previous != null) previous.pause();
            if (leaveGroup) room.removeFromGroup();
            Utils.curUUID = uuid;
            Utils.sharedPref.edit().putString(activity.getString(R.string.key_cur_uuid), uuid).apply();
            if (Utils.curAudioHttpPath != null) room.initialize(Utils.curAudioHttpPath, Utils.curAudioMeta);
            if (playing) activity.playerUtility.play();
        }, true);
    }

    /** The "Play on ... with" list of the other rooms; the picked ones join the room's group. */
    private void selectRoomsFor(SonosIndex index) {
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < Utils.sonosIndices.size(); i++) {
            SonosIndex other = Utils.sonosIndices.get(i);
            if (other.sonosRow == SonosIndex.SonosRow.Controller && !other.uuid.equals(index.uuid)) others.add(i);
        }
        SonosSelectAdapter selectAdapter = new SonosSelectAdapter(activity, others);
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.sonostube_select_sonos, index.name))
                .adapter(selectAdapter, new LinearLayoutManager(activity))
                .positiveText(R.string.sonostube_apply)
                .negativeText(R.string.sonostube_cancel)
                .onPositive((dialog, which) -> {
                    List<String> joining = new ArrayList<>();
                    for (int i : selectAdapter.selectedSonosList) joining.add(Utils.sonosIndices.get(i).uuid);
                    run(() -> {
                        for (String uuid : joining) {
                            SonosController controller = Utils.allControllers.get(uuid);
                            if (controller != null) controller.addToGroup(index.uuid);
                        }
                    }, true);
                })
                .show();
    }

    /**
     * Runs a command for the rooms on the worker thread, reads the topology again when it changed
     * the groups, then shows the rooms' state. The room that plays stays the coordinator of its
     * group, and it and its group are marked active.
     */
    private void run(Runnable command, boolean regroup) {
        executor.execute(() -> {
            Utils.sonosing = true;
            command.run();
            SonosController any = Utils.allControllers.isEmpty() ? null : Utils.allControllers.values().iterator().next();
            if (regroup && any != null && any.getGroupTopology()) {
                if (Utils.curUUID != null && !Utils.allSingles.contains(Utils.curUUID) && !Utils.allGroups.containsKey(Utils.curUUID))
                    for (Map.Entry<String, List<String>> group : Utils.allGroups.entrySet())
                        if (group.getValue().contains(Utils.curUUID)) {
                            Utils.curUUID = group.getKey();
                            Utils.sharedPref.edit().putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID).apply();
                        }
                List<String> members = Utils.allGroups.get(Utils.curUUID);
                for (SonosController room : Utils.allControllers.values())
                    room.active = room.uuid.equals(Utils.curUUID) || (members != null && members.contains(room.uuid));
            }
            Utils.sonosing = false;
            activity.runOnUiThread(() -> {
                notifyDataSetChanged();
                activity.updateGroupTitle();
                activity.updateSonosRoomUI();
            });
        });
    }
}
