/*
 * RecyclerView holder for one room row that looks up each child view of the row once and applies
 * the app's shared fonts, so binding code can use the fields directly.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class SonosRoomViewHolder extends RecyclerView.ViewHolder {
    public final RelativeLayout roomItemLayout;
    public final Button titleButton;
    public final Button groupButton;
    public final ImageButton volumeButton;
    public final SeekBar volumeBar;
    public final ImageButton equalizerButton;
    public final ImageButton pauseButton;
    public final ImageView roomTile;
    public final TextView volumeText;

    /**
     * The inflated row must contain all nine ids with views of the declared widget types, because
     * the generic findViewById result is cast on assignment and a mismatched view throws
     * ClassCastException here.
     */
    public SonosRoomViewHolder(View view) {
        super(view);
        this.roomItemLayout = view.findViewById(R.id.sonos_room_item);
        this.titleButton = view.findViewById(R.id.room_title);
        this.groupButton = view.findViewById(R.id.group_button);
        this.volumeButton = view.findViewById(R.id.volume_button);
        this.volumeBar = view.findViewById(R.id.volume_bar);
        this.equalizerButton = view.findViewById(R.id.equalizer_button);
        this.pauseButton = view.findViewById(R.id.pause_button);
        this.roomTile = view.findViewById(R.id.room_tile);
        this.volumeText = view.findViewById(R.id.volume_text);
        // The title and volume text use AppGlobals.regularFont and the group button uses boldFont,
        // so those fonts must be loaded before the first holder is created.
        this.titleButton.setTypeface(AppGlobals.regularFont);
        this.groupButton.setTypeface(AppGlobals.boldFont);
        this.volumeText.setTypeface(AppGlobals.regularFont);
    }

}
