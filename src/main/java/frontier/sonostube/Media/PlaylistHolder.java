/*
 * Holds the views of one playlist_item row. The constructor looks up the thumbnail, count, title,
 * source, time, select area and favourite button once. It also sets the Panton typefaces from
 * Utils on the four text views, so binding code can fill them without further lookups.
 */
package frontier.sonostube.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class PlaylistHolder extends RecyclerView.ViewHolder {
    /**
     * rlSelect is public; the other views are package-private and reachable only within this
     * package.
     */
    final public RelativeLayout rlSelect;
    final ImageView ivThumbnail;
    final TextView tvCount;
    final TextView tvTitle;
    final TextView tvSource;
    final TextView tvTime;
    final ImageButton ibFavoriteList;

    PlaylistHolder(View itemView) {
        super(itemView);
        ivThumbnail = itemView.findViewById(R.id.playlist_item_thumbnail);
        tvCount = itemView.findViewById(R.id.playlist_item_info_count);
        tvTitle = itemView.findViewById(R.id.playlist_item_title);
        tvSource = itemView.findViewById(R.id.playlist_item_source);
        tvTime = itemView.findViewById(R.id.playlist_item_time);
        rlSelect = itemView.findViewById(R.id.playlist_item_select);
        ibFavoriteList = itemView.findViewById(R.id.playlist_item_favorite_list);
        tvCount.setTypeface(Utils.semiBoldPanton);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSource.setTypeface(Utils.regularPanton);
        tvTime.setTypeface(Utils.lightPanton);
    }
}
