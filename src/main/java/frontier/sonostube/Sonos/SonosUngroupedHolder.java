/*
 * Holds one row of a RecyclerView list and, when it is created, sets the semi-bold Panton typeface
 * on the row's ungrouped title text.
 */
package frontier.sonostube.Sonos;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SonosUngroupedHolder extends RecyclerView.ViewHolder {
	
	SonosUngroupedHolder(View itemView) {
		super(itemView);
	
		TextView tvTitle = itemView.findViewById(R.id.ungrouped_title);
		tvTitle.setTypeface(Utils.semiBoldPanton);
		
	}
}
