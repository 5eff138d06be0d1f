/*
 * Holds one sort choice row, looking up its checkable title once and setting the regular Panton
 * typeface on it.
 */
package frontier.sonostube.Sort;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SortHolder extends RecyclerView.ViewHolder {
	
	final CheckedTextView ctvTitle;
	
	SortHolder(View itemView) {
		
		super(itemView);
		
		ctvTitle = itemView.findViewById(R.id.sort_item_title);
		
		ctvTitle.setTypeface(Utils.regularPanton);
		
	}
}
