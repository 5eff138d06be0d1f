/*
 * Holds the views of one room row in the Sonos list: the row layout, the title and group buttons,
 * the volume button and slider, and the equalizer and pause buttons. All are looked up once when
 * the holder is built so that binding code can reuse them; only the title and group buttons get
 * custom typefaces.
 */
package frontier.sonostube.Sonos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SonosRoomHolder extends RecyclerView.ViewHolder {
    final RelativeLayout rlRoom;
    final Button bnTitle;
    final Button bnGroup;
    final ImageButton ibVolume;
    final SeekBar sbVolume;
    final ImageButton ibEqualizer;
    final ImageButton ibPauseRoom;

    SonosRoomHolder(View v) {
        super(v);
        rlRoom = v.findViewById(R.id.sonos_room_item);
        bnTitle = v.findViewById(R.id.room_title);
        bnGroup = v.findViewById(R.id.group_button);
        ibVolume = v.findViewById(R.id.volume_button);
        sbVolume = v.findViewById(R.id.volume_bar);
        ibEqualizer = v.findViewById(R.id.equalizer_button);
        ibPauseRoom = v.findViewById(R.id.pause_button);
        bnTitle.setTypeface(Utils.regularPanton);
        bnGroup.setTypeface(Utils.lightPanton);
    }
}
