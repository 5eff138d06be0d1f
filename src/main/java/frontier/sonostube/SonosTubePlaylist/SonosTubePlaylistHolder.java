/*
 * Looks up the views of one playlist row once, when the row is created, so the adapter can reach
 * the title, thumbnail, open button, drag handle and delete button through final fields on every
 * bind. It extends ItemHolder, the holder type that the playlist adapter and its drag listener
 * work with, and sets the regular Panton typeface on the title.
 */
package frontier.sonostube.SonosTubePlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SonosTubePlaylistHolder extends ItemHolder {
	final TextView tvTitle;
	final ImageView ivThumbnail;
	final Button bnSelect;
	final ImageView ivDetailMove;
	final ImageButton ibDelete;
	
	SonosTubePlaylistHolder(View itemView) {
		
		super(itemView);
	
		tvTitle = itemView.findViewById(R.id.sonostube_playlist_item_title);
		ivThumbnail = itemView.findViewById(R.id.sonostube_playlist_item_thumbnail);
		bnSelect = itemView.findViewById(R.id.sonostube_playlist_item_select);
		ivDetailMove = itemView.findViewById(R.id.sonostube_playlist_item_detail_move);
		ibDelete = itemView.findViewById(R.id.sonostube_playlist_item_delete);
		
		tvTitle.setTypeface(Utils.regularPanton);
		
	}
}
