/*
 * Looks up the views of one subscription row once, when the row is created, so the adapter can
 * reach the title, thumbnail, open button, delete button and drag handle through final fields on
 * every bind. It extends ItemHolder, the holder type that the subscription adapter works with, and
 * sets the regular Panton typeface on the title.
 */
package frontier.sonostube.Subscription;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SubscriptionHolder extends ItemHolder {
	final TextView tvTitle;
	final ImageView ivThumbnail;
	final Button bnSelect;
	final ImageButton ibDelete;
	final ImageView ivDetailMove;
	
	SubscriptionHolder(View itemView) {
		
		super(itemView);
		
		tvTitle = itemView.findViewById(R.id.sonostube_subscription_item_title);
		ivThumbnail = itemView.findViewById(R.id.sonostube_subscription_item_thumbnail);
		bnSelect = itemView.findViewById(R.id.sonostube_subscription_item_select);
		ibDelete = itemView.findViewById(R.id.sonostube_subscription_item_delete);
		ivDetailMove = itemView.findViewById(R.id.sonostube_subscription_item_detail_move);
		
		tvTitle.setTypeface(Utils.regularPanton);
		
	}
}
