/*
 * Holds the views of one favorite playlist row, found once when the row is created: the title in
 * the Utils.regularPanton typeface, the thumbnail, the select and delete buttons, and an icon that
 * FavoritePlaylistAdapter switches between detail and move by edit mode. It extends ItemHolder,
 * the holder type that adapter is declared with.
 */
package frontier.sonostube.FavoritePlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

class FavoritePlaylistHolder extends ItemHolder {

    final TextView tvTitle;
    final ImageButton ibDelete;
    final ImageView ivThumbnail, ivDetailMove;
    final Button bnSelect;

    FavoritePlaylistHolder(View itemView) {

        super(itemView);

        tvTitle = itemView.findViewById(R.id.favorite_playlist_item_title);
        ivThumbnail = itemView.findViewById(R.id.favorite_playlist_item_thumbnail);
        bnSelect = itemView.findViewById(R.id.favorite_playlist_item_select);
        ibDelete = itemView.findViewById(R.id.favorite_playlist_item_delete);
        ivDetailMove = itemView.findViewById(R.id.favorite_playlist_item_detail_move);

        tvTitle.setTypeface(Utils.regularPanton);
    }
}
