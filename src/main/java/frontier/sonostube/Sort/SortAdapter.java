/*
 * Lists the sort choices in Utils.allSorts as checkable rows and tracks one pending choice in
 * selSort. A tap replaces selSort and refreshes every row, so only rows whose sort equals it are
 * checked. Utils.selSort is only read here, never written, so the owner must read selSort to apply
 * the choice.
 */
package frontier.sonostube.Sort;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class SortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Pending choice, public so the owner can read it back; it stays null until the first holder
	 * is created.
	 */
	public String selSort;
	private MainActivity activity;
	
	public SortAdapter(MainActivity activity) {
		this.activity = activity;
		
	}
	
	@Override
	public int getItemCount() {
		return Utils.allSorts.size();
	}
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		
		// Copied from Utils.selSort while no pick is held yet, so a pick not yet copied back is
		// kept; clicks change only this copy.
		if (selSort == null) selSort = Utils.selSort;
		return new SortHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_item, parent, false));
		
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		
		CheckedTextView ctvTitle = ((SortHolder) holder).ctvTitle;
		
		// Labels are fixed by position (0 default, 1 upload date, 2 view count, any later position
		// rating), so allSorts must list its sorts in that order.
		switch (position) {
			case 0:
				ctvTitle.setText(R.string.sonostube_default_sort);
				break;
			case 1:
				ctvTitle.setText(R.string.sonostube_upload_date);
				break;
			case 2:
				ctvTitle.setText(R.string.sonostube_view_count);
				break;
			default:
				ctvTitle.setText(R.string.sonostube_rating);
		}
		// Relies on selSort having been set in onCreateViewHolder, which RecyclerView calls before
		// a new holder is bound.
		if (selSort.equals(Utils.allSorts.get(position))) {
			ctvTitle.setChecked(true);
		} else {
			ctvTitle.setChecked(false);
		}
		
		ctvTitle.setOnClickListener(view -> {
			selSort = Utils.allSorts.get(position);
			activity.runOnUiThread(this::notifyDataSetChanged);
		});
		
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
}
