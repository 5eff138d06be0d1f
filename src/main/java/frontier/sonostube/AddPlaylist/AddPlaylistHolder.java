/*
 * Holds the title view, set to the Utils.regularPanton typeface, and the select button of one
 * add-playlist row, found once when the row is created.
 */
package frontier.sonostube.AddPlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class AddPlaylistHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;
    final Button bnSelect;

    AddPlaylistHolder(View itemView) {

        super(itemView);

        tvTitle = itemView.findViewById(R.id.add_playlist_item_title);
        tvTitle.setTypeface(Utils.regularPanton);

        bnSelect = itemView.findViewById(R.id.add_playlist_item_select);
    }
}
