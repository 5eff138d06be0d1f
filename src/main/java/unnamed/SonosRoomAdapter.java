/*
 * Drives the Sonos room list from the global AppGlobals.displayRows list, showing each row as an
 * ungrouped label, a group header or a room row with name, group, pause, volume and equalizer
 * controls. Room state comes from shared AppGlobals maps keyed by room id: entries, cached volume
 * and mute flag. The helper methods push the current track to a room, pause it, or split rooms out
 * of groups. notifyFragment asks the room fragment to refresh on the UI thread.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import androidx.recyclerview.widget.RecyclerView;

public final class SonosRoomAdapter extends RecyclerAdapter {
    /**
     * Static, so every adapter instance shares them; the executor runs submitted work on a single
     * thread, one task at a time.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MainActivity activity;
    public boolean grouping;

    /**
     * Pushes the global video URI and metadata to room r; does nothing when no URI is set or the
     * player is busy or mid-transition.
     */
    public final void retryLoad(ChannelEntry r) {
        String videoUri = AppGlobals.videoUri;
        String trackMetadata = AppGlobals.trackMetadata;
        if (videoUri == null) { return; }

        VideoPlaybackController playback = activity.playerController;
        if (playback.busy || playback.player.transitioning) { return; }

        // Playback is stopped before every setTrackUri call, and a null response counts as
        // failure, so at most four set calls are made in total.
        r.stopPlayback();

        // Retry up to three times while no response comes back
        String response = r.setTrackUri(videoUri, trackMetadata);
        for (int i = 0; response == null && i < 3; i++) {
            r.stopPlayback();
            response = r.setTrackUri(videoUri, trackMetadata);
        }
    }

    /**
     * Calls pauseIfOwnContent on the entry found under AppGlobals.lastError, only when that entry
     * exists, a video URI is set, and the player is neither busy nor transitioning.
     */
    public final void refreshCurrent() {
        final ChannelEntry channelEntry;
        String username = AppGlobals.lastError;
        if (username == null) { channelEntry = null; }
        else { channelEntry = (ChannelEntry) AppGlobals.itemsById.get(username); }
        if (channelEntry != null && AppGlobals.videoUri != null) {
            VideoPlaybackController playback = activity.playerController;
            if (playback.busy || playback.player.transitioning) { return; }
            channelEntry.pauseIfOwnContent();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder nm, int position) {
        // The row list is shared global state, so positions outside its current size bind nothing.
        if (position < 0 || position >= AppGlobals.displayRows.size()) { return; }
        ListRow sonosItem = (ListRow) AppGlobals.displayRows.get(position);
        // Room rows bind only when the row's type field is 1 and group headers only when it is 3;
        // the holder class alone decides for the ungrouped label.
        if (nm instanceof SonosRoomViewHolder && sonosItem.type == 1) {
            SonosRoomViewHolder sonosViewHolder = (SonosRoomViewHolder) nm;
            View roomItemLayout = sonosViewHolder.roomItemLayout;
            Button roomButton = sonosViewHolder.titleButton;
            Button groupButton = sonosViewHolder.groupButton;
            ImageButton roomVolumeButton = sonosViewHolder.volumeButton;
            SeekBar roomVolumeBar = sonosViewHolder.volumeBar;
            ImageButton roomEqButton = sonosViewHolder.equalizerButton;
            ImageButton roomPauseButton = sonosViewHolder.pauseButton;
            String roomId = sonosItem.roomId;
            ChannelEntry room = (ChannelEntry) AppGlobals.itemsById.get(roomId);
            // Name, group button and colours are applied only while the room is in itemsById; the
            // listeners and volume below are set either way.
            if (room != null) {
                roomButton.setText(room.roomName);
                // With at most one known item there is nothing to group with, so the button is
                // hidden (8 is View.GONE). Otherwise it reads join for a non-negative groupIndex
                // and leave for a negative one.
                if (AppGlobals.itemsById.size() <= 1) {
                    groupButton.setVisibility(8);
                } else {
                    groupButton.setText(sonosItem.groupIndex >= 0 ? R.string.sonostube_group_join : R.string.sonostube_group_leave);
                    groupButton.setVisibility(0);
                }
                // The pause button is visible (0 is View.VISIBLE) only for rows with a
                // non-negative groupIndex.
                if (sonosItem.groupIndex >= 0) {
                    roomPauseButton.setVisibility(0);
                } else {
                    roomPauseButton.setVisibility(8);
                }
                ColorStateList surfaceTint = ColorStateList.valueOf(CommonUtil.getSurfaceColor());
                // Active rooms get one of two fixed background tints chosen by
                // AppGlobals.autoHide; inactive rooms get tint 0.
                ColorStateList groupBgTint = ColorStateList.valueOf(room.active ? AppGlobals.autoHide ? -14408668 : -1118482 : 0);
                roomItemLayout.setBackgroundTintList(groupBgTint);
                sonosViewHolder.roomTile.setImageTintList(room.active ? ColorStateList.valueOf(-48077) : surfaceTint);
                roomButton.setTextColor(CommonUtil.getSurfaceColor());
                groupButton.setTextColor(CommonUtil.getSurfaceColor());
                groupButton.setBackgroundTintList(ColorStateList.valueOf(AppGlobals.autoHide ? -13224394 : -2039584));
                roomVolumeButton.setImageTintList(surfaceTint);
                CommonUtil.applySeekBarTheme(roomVolumeBar);
                sonosViewHolder.volumeText.setTextColor(CommonUtil.getSurfaceColor());
                roomEqButton.setImageTintList(surfaceTint);
                roomPauseButton.setImageTintList(surfaceTint);
            }
            // Listeners are rebuilt on every bind so they carry this row's position or room id;
            // the trailing byte tells apart buttons that share a listener class.
            roomButton.setOnClickListener(new SonosClickListener(this, position, (byte) 0));
            groupButton.setOnClickListener(new SonosClickListener(this, position, (byte) 1));
            roomPauseButton.setOnClickListener(new ActionClickListener(this, roomId, (byte) 0));
            // A room with no cached volume shows progress 0 and a dash in place of a number.
            Integer cachedVolume = (Integer) AppGlobals.channelCache.get(roomId);
            boolean hasVolume = cachedVolume != null;
            int volume = cachedVolume != null ? cachedVolume : 0;
            roomVolumeBar.setProgress(volume);
            sonosViewHolder.volumeText.setText(hasVolume ? String.valueOf(volume) : "–");
            Boolean muted = (Boolean) AppGlobals.thumbnailCache.get(roomId);
            // Only a true mute flag from thumbnailCache picks the volume-off icon; a missing or
            // false flag falls through to the volume branches.
            if (Boolean.TRUE.equals(muted)) {
                roomVolumeButton.setImageResource(R.drawable.ic_pl_volume_off);
            } else if (volume == 0) {
                roomVolumeButton.setImageResource(R.drawable.ic_pl_volume);
            } else if (volume < 22) {
                roomVolumeButton.setImageResource(R.drawable.ic_pl_volume);
            } else if (volume < 52) {
                roomVolumeButton.setImageResource(R.drawable.ic_pl_volume);
            } else {
                roomVolumeButton.setImageResource(R.drawable.ic_pl_volume);
            }
            roomVolumeButton.setOnClickListener(new ClickActionHandler(this, roomId, roomVolumeButton, (byte) 3));
            roomVolumeBar.setOnSeekBarChangeListener(new VolumeSeekListener(this, nm, roomId, roomVolumeButton));
            roomEqButton.setOnClickListener(new ActionClickListener(this, roomId, (byte) 1));
        } else if (nm instanceof UngroupedViewHolder) {
            ((TextView) nm.itemView).setTextColor(CommonUtil.getSecondaryTextColor());
            ((TextView) nm.itemView).setText(R.string.sonostube_sonos_ungrouped_room);
        } else if (nm instanceof GroupViewHolder && sonosItem.type == 3) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) nm;
            Button groupTitle = groupViewHolder.groupTitle;
            Button groupAction = groupViewHolder.ungroupButton;
            ImageButton groupPauseButton = groupViewHolder.pauseButton;
            String groupId = sonosItem.roomId;
            groupTitle.setText(sonosItem.label);
            groupTitle.setTextColor(CommonUtil.getSecondaryTextColor());
            groupAction.setTextColor(CommonUtil.getSurfaceColor());
            groupAction.setBackgroundTintList(ColorStateList.valueOf(AppGlobals.autoHide ? -13224394 : -2039584));
            groupPauseButton.setImageTintList(ColorStateList.valueOf(CommonUtil.getSecondaryTextColor()));
            groupTitle.setOnClickListener(new ActionClickListener(this, groupId, (byte) 2));
            groupAction.setOnClickListener(new ActionClickListener(this, groupId, (byte) 3));
            groupPauseButton.setOnClickListener(new ActionClickListener(this, groupId, (byte) 4));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 is the ungrouped label, a bare TextView given the regular font, and 2 is the
        // group header. Anything else is a room row, including the -1 returned for out-of-range
        // positions.
        switch (viewType) {
            case 1:
                View ungroupedView = StringFormat.inflate(parent, R.layout.sonos_ungrouped_item, parent, false);
                UngroupedViewHolder ungroupedViewHolder = new UngroupedViewHolder(ungroupedView);
                TextView label = (TextView)ungroupedView;
                label.setTypeface(AppGlobals.regularFont);
                return ungroupedViewHolder;
            case 2:
                return new GroupViewHolder(StringFormat.inflate(parent, R.layout.sonos_group_item, parent, false));
            default:
                return new SonosRoomViewHolder(StringFormat.inflate(parent, R.layout.sonos_room_item, parent, false));
        }
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < 0 || position >= AppGlobals.displayRows.size()) { return -1; }
        ListRow sonosItem = (ListRow) AppGlobals.displayRows.get(position);
        // Ordinals 1 and 2 pass through as view types, and every other row type becomes room type
        // 0.
        switch (StringFormat.ordinal(sonosItem.type)) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public final int getItemCount() {
        return AppGlobals.displayRows.size();
    }

    public SonosRoomAdapter() {
    }

    /**
     * Splits every group in ids except roomId apart. Each member other than the group's own id
     * whose becomeStandaloneCoordinator returns non-null joins orderedIds once, leaves the group's
     * live list and is added to the result. For example, group A holding [A, B, C] where only B
     * succeeds yields [B] and stays grouped; if both succeed it yields [B, C, A].
     */
    public static ArrayList removeFromGroups(String roomId, ArrayList ids) {
        ArrayList playlistIds = new ArrayList();
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            String groupId = (String) ids.get(i);
            List<String> liveIds = (List) AppGlobals.groupedIds.get(groupId);
            if (!groupId.equals(roomId) && liveIds != null) {
                // Iterates over a copy because members are removed from the live list inside the
                // loop.
                ArrayList<String> groupIdCopy = new ArrayList<>(liveIds);
                for (String memberId : groupIdCopy) {
                    if(!memberId.equals(groupId)) {
                        ChannelEntry mediaItem = (ChannelEntry) AppGlobals.itemsById.get(memberId);
                        if (mediaItem != null && mediaItem.becomeStandaloneCoordinator() != null) {
                            if (!AppGlobals.orderedIds.contains(memberId)) {
                                AppGlobals.orderedIds.add(memberId);
                            }
                            liveIds.remove(memberId);
                            playlistIds.add(memberId);
                        }
                    }
                }
                // A single remaining id ends the group: that group id joins orderedIds once and
                // the result, and its entry leaves groupedIds.
                if (liveIds.size() == 1) {
                    if (!AppGlobals.orderedIds.contains(groupId)) {
                        AppGlobals.orderedIds.add(groupId);
                    }
                    AppGlobals.groupedIds.remove(groupId);
                    playlistIds.add(groupId);
                }
            }
        }
        return playlistIds;
    }

    /**
     * Finds the room fragment by tag and runs a StateChangeTask carrying changeHidden on its
     * activity's UI thread; nothing happens when no fragment has that tag.
     */
    public final void notifyFragment(boolean changeHidden) {
        MainActivity requireActivity = this.activity;
        MediaCopier libraryFragment = (SonosRoomFragment) requireActivity.fragments().findFragmentByTag("Sonos_Room_Fragment");
        if (libraryFragment != null) {
            libraryFragment.activity.runOnUiThread(new StateChangeTask(libraryFragment, changeHidden, (byte) 7));
        }
    }

}
