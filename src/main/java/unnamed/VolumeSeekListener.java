/*
 * Keeps a Sonos room's volume row in step with its SeekBar. Every progress change updates the
 * row's volume text and icon, but only user drags are stored and sent. Touch start and stop set
 * the adapter's grouping flag for the length of a drag.
 */
package unnamed;

import android.widget.ImageButton;
import android.widget.SeekBar;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SonosRoomAdapter owner;
    public final RecyclerView.ViewHolder holder;
    public final String deviceName;
    public final ImageButton volumeIcon;

    public VolumeSeekListener(SonosRoomAdapter owner, RecyclerView.ViewHolder holder, String deviceName, ImageButton volumeIcon) {

        this.owner = owner;
        this.holder=holder;
        this.deviceName=deviceName;
        this.volumeIcon =volumeIcon;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((SonosRoomViewHolder) holder).volumeText.setText(String.valueOf(progress));
        // Changes made by code arrive with fromUser false, so they are shown but not stored or
        // sent.
        if (fromUser) {
            SonosRoomAdapter.volumeLevels.put(deviceName, progress);
            // The level is recorded in the shared static volumeLevels map under deviceName before
            // the kind 7 UiActionTask is handed to the adapter's executor.
            SonosRoomAdapter.executor.execute(new UiActionTask(this, deviceName, progress, (byte) 7));
        }
        // A true entry for deviceName in AppGlobals.thumbnailCache shows the muted icon at any
        // progress. A missing or false entry shows ic_pl_volume at every level.
        Boolean isMuted = (Boolean) AppGlobals.thumbnailCache.get(deviceName);
        if (isMuted != null && isMuted) {
            volumeIcon.setImageResource(R.drawable.ic_pl_volume_off);
        } else if (progress == 0) {
            volumeIcon.setImageResource(R.drawable.ic_pl_volume);
        } else if (progress < 22) {
            volumeIcon.setImageResource(R.drawable.ic_pl_volume);
        } else if (progress < 52) {
            volumeIcon.setImageResource(R.drawable.ic_pl_volume);
        } else {
            volumeIcon.setImageResource( R.drawable.ic_pl_volume);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        owner.grouping = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        owner.grouping = false;
    }
}
