/*
 * Holds a group row's title, ungroup and pause views, looked up once per inflated view; the title
 * uses the semi-bold typeface and the ungroup button uses the light one.
 */
package frontier.sonostube.Sonos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SonosGroupHolder extends RecyclerView.ViewHolder {
    final Button bnTitle;
    final Button bnUngroup;
    final ImageButton ibPauseGroup;

    SonosGroupHolder(View v) {
        super(v);
        bnTitle = v.findViewById(R.id.group_title);
        bnUngroup = v.findViewById(R.id.ungroup_button);
        ibPauseGroup = v.findViewById(R.id.pause_button);
        bnTitle.setTypeface(Utils.semiBoldPanton);
        bnUngroup.setTypeface(Utils.lightPanton);
    }
}
