/*
 * Binds each saved channel subscription in the shared Utils.stSubscriptions map to a row with its
 * title and thumbnail, plus open, drag and delete controls. Rows read the map by position through
 * getKey, and each value is expected to be a two-element list of title and thumbnail. Drags reach
 * onItemMove and swipes reach onItemDismiss through the ItemTouchHelperAdapter interface. After
 * every change to the map, the adapter either saves it or removes the stored copy when the map is
 * empty, and then refreshes the rows. On each bind, Utils.bInEdit decides whether a row shows edit
 * controls or can be opened.
 */
package frontier.sonostube.Subscription;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SubscriptionFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
	private MainActivity activity;
	
	public SubscriptionAdapter(MainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Posts a full refresh to the UI thread, so dialog callbacks can call it; every row rebinds
	 * against the current map and the current edit flag.
	 */
	public void updateData() {
		activity.runOnUiThread(this::notifyDataSetChanged);
	}
	
	@Override
	public int getItemCount() {
		return Utils.stSubscriptions.size();
	}
	
	@NonNull
	@Override
	public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new SubscriptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
		
		// Skips a stale position, a null key or a missing value; the row is then left as it was.
		if (Utils.stSubscriptions.size() <= position) { return; }
		final String key = Utils.stSubscriptions.getKey(position);
		if (key == null) { return; }
		List<String> titleThubnail = Utils.stSubscriptions.get(key);
		if (titleThubnail == null) { return; }
		String title = "";
		
		SubscriptionHolder subscriptionHolder = (SubscriptionHolder) holder;
		TextView tvTitle = subscriptionHolder.tvTitle;
		ImageView ivThumbnail = subscriptionHolder.ivThumbnail;
		// Only a two-element list fills the title (element 0) and the thumbnail (element 1, with
		// the dummy channel image on error); for any other size, the title passed on below stays
		// empty.
		if (titleThubnail.size() == 2) {
			title = titleThubnail.get(0);
			tvTitle.setText(title);
			Glide.with(activity).applyDefaultRequestOptions(new RequestOptions().error(R.mipmap.dummy_thumbnail_channel))
				.load(titleThubnail.get(1)).into(ivThumbnail);
		}
		// An effectively final copy so the click lambdas can capture the title.
		final String channelTitle = title;
		
		Button bnSelect = subscriptionHolder.bnSelect;
		bnSelect.setOnClickListener(view -> {
			// Opens the channel by its map key with the display title; the remaining arguments are
			// fixed values.
			SubscriptionFragment subscriptionFragment = SubscriptionFragment.newInstance(key, channelTitle, "", false, true);
			activity.setFragment(subscriptionFragment, "Subscription_Fragment");
		});
		
		ImageButton ibDelete = subscriptionHolder.ibDelete;
		ImageView ivDetailMove = subscriptionHolder.ivDetailMove;
		if (Utils.bInEdit) { // 編集モード
			// In edit mode the row cannot be opened, the handle shows the move icon and the delete
			// button appears; otherwise the delete button is GONE.
			bnSelect.setEnabled(false);
			ivDetailMove.setImageResource(R.mipmap.move);
			ibDelete.setVisibility(View.VISIBLE);
		} else {
			bnSelect.setEnabled(true);
			ivDetailMove.setImageResource(R.mipmap.detail);
			ibDelete.setVisibility(View.GONE);
		}
		
		ibDelete.setOnClickListener(view -> {
			// The dialog opens only when MainActivity reports storage permission; with autoDismiss
			// and cancelable off, only a button closes it.
			if (activity.isStoragePermissionGranted()) {
				final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
				final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
				final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
				new MaterialDialog.Builder(activity)
					.titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
					.title(channelTitle)
					.content(activity.getString(R.string.sonostube_delete) + "?")
					.autoDismiss(false).cancelable(false)
					.positiveText(R.string.sonostube_OK)
					.onPositive((dialog, which) -> {
						// Removing the last subscription deletes the stored subscriptions instead
						// of saving an empty map; any other removal rewrites the stored copy.
						Utils.stSubscriptions.remove(key);
						if (Utils.stSubscriptions.isEmpty()) {
							Utils.removeSonosTubeSubscriptions(activity);
						} else {
							Utils.saveSonosTubeSubscriptions(activity);
						}
						// A full refresh rebinds every row, so the rows after the removed one get
						// their new positions and keys.
						updateData();
						activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
						dialog.dismiss();
					})
					.negativeText(R.string.sonostube_cancel)
					.onNegative((dialog, which) -> dialog.dismiss())
					.positiveColorRes(R.color.blue).negativeColorRes(R.color.red)
					.show();
			}
		});
	}
	
	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		// Moves between equal or out-of-range positions are ignored; a valid move swaps the two
		// entries, saves the order, then animates the row.
		if ((fromPosition != toPosition)
				&& (Utils.stSubscriptions.size() > fromPosition)
				&& (Utils.stSubscriptions.size() > toPosition)) {
			Utils.stSubscriptions.swap(fromPosition, toPosition);
			Utils.saveSonosTubeSubscriptions(activity);
			notifyItemMoved(fromPosition, toPosition);
		}
	}
	
	@Override
	public void onItemDismiss(int position) {
		
		// A swipe asks for the same confirmation as the delete button, but it skips the permission
		// check.
		if (Utils.stSubscriptions.size() <= position) { return; }
		final String key = Utils.stSubscriptions.getKey(position);
		if (key == null) { return; }
		List<String> titleThubnail = Utils.stSubscriptions.get(key);
		if (titleThubnail == null) { return; }
		
		// When the entry is not a two-element list, the swipe shows no dialog and does not refresh
		// the list.
		if (titleThubnail.size() == 2) {
			final String title = titleThubnail.get(0);
			final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
			final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
			final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
			new MaterialDialog.Builder(activity)
				.titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
				.title(title)
				.content(activity.getString(R.string.sonostube_delete) + "?")
				.autoDismiss(false).cancelable(false)
				.positiveText(R.string.sonostube_OK)
				.onPositive((dialog, which) -> {
					Utils.stSubscriptions.remove(key);
					if (Utils.stSubscriptions.isEmpty()) {
						Utils.removeSonosTubeSubscriptions(activity);
					} else {
						Utils.saveSonosTubeSubscriptions(activity);
					}
					updateData();
					activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
					dialog.dismiss();
				})
				.negativeText(R.string.sonostube_cancel)
				.onNegative((dialog, which) -> {
					// Cancelling refreshes the list so that the swiped row is bound and drawn
					// again.
					updateData();
					dialog.dismiss();
				})
				.positiveColorRes(R.color.blue).negativeColorRes(R.color.red)
				.show();
		}
	}
}
