/*
 * Holds the CheckedTextView of one room-select row, found once per inflated view and given the
 * Utils regular typeface.
 */
package frontier.sonostube.Sonos;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SonosSelectHolder extends RecyclerView.ViewHolder {
    final CheckedTextView ctvTitle;

    SonosSelectHolder(View v) {
        super(v);
        ctvTitle = v.findViewById(R.id.sonos_select_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
