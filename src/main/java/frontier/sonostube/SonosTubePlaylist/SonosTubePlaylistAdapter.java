/*
 * Binds each saved SonosTube playlist in the shared Utils.stPlaylists map to a row showing its
 * title and thumbnail, with open, drag and delete controls. Rows read the map by position through
 * getKey, so the row order is the map's order. Drags reach onItemMove and swipes reach
 * onItemDismiss through the ItemTouchHelperAdapter interface. After every change to the map, the
 * adapter either saves it or removes the stored copy when the map is empty, and then refreshes the
 * rows. On each bind, the global Utils.bInEdit flag decides whether a row shows edit controls or
 * can be opened.
 */
package frontier.sonostube.SonosTubePlaylist;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SonosTubePlaylistFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.ItemTouchHelper.OnStartDragListener;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.List;

public final class SonosTubePlaylistAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
	
    /**
     * Receives the row's holder when the user presses the drag handle, so that it can start a drag
     * on that row.
     */
    private final OnStartDragListener onStartDragListener;
	private final MainActivity activity;

	public SonosTubePlaylistAdapter(MainActivity activity, OnStartDragListener onStartDragListener) {
		this.activity = activity;
        this.onStartDragListener = onStartDragListener;
    }
	
	/**
	 * Posts a full refresh to the UI thread, so it can be called from dialog callbacks; every row
	 * rebinds against the current map and the current edit flag.
	 */
	public void updateData() {
		activity.runOnUiThread(this::notifyDataSetChanged);
	}
	
	@Override
	public int getItemCount() {
		return Utils.stPlaylists.size();
	}
	
	@NonNull
	@Override
	public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new SonosTubePlaylistHolder
			(LayoutInflater.from(parent.getContext()).inflate(R.layout.sonostube_playlist_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
		
		// Skips a stale position (for example position 3 when only 3 playlists remain after a
		// delete) and a null key; the row is then left as it was.
		if (Utils.stPlaylists.size() <= position) { return; }
		final String title = Utils.stPlaylists.getKey(position);
		if (title == null) { return; }
		
		SonosTubePlaylistHolder playlistHolder = (SonosTubePlaylistHolder) holder;
		TextView tvTitle = playlistHolder.tvTitle;
		ImageView ivThumbnail = playlistHolder.ivThumbnail;
		tvTitle.setText(title);
		// A stored thumbnail for the title is loaded with the dummy image as its error fallback; a
		// playlist with no entry shows the dummy image directly.
		if (Utils.stPlaylistThumbnails.containsKey(title)) {
			Glide.with(activity).applyDefaultRequestOptions(new RequestOptions().error(R.mipmap.dummy_thumbnail_playlist))
				.load(Utils.stPlaylistThumbnails.get(title)).into(ivThumbnail);
		} else {
			Glide.with(activity).load(R.mipmap.dummy_thumbnail_playlist).into(ivThumbnail);
		}
		
		Button bnSelect = playlistHolder.bnSelect;
		ImageButton ibDelete = playlistHolder.ibDelete;
		ImageView ivDetailMove = playlistHolder.ivDetailMove;
		
		// 移動(＝)のイメージボタンがタッチされたらサムネイルのドラッグを開始する。
		ivDetailMove.setOnTouchListener((view, event) -> {
			int action = MotionEventCompat.getActionMasked(event);
			// The drag starts on the press itself, with no long press needed; returning false
			// leaves the touch event unconsumed.
			if (action == MotionEvent.ACTION_DOWN) {
				onStartDragListener.onStartDrag(holder);
			}
			return false;
		});
		
		bnSelect.setOnClickListener(view -> {
			// The playlist is looked up again at click time, so a title removed after binding
			// opens nothing; the fragment receives the title and this adapter.
			List<String> playlist = Utils.stPlaylists.get(title);
			if (playlist != null) {
				SonosTubePlaylistFragment playlistFragment = SonosTubePlaylistFragment.newInstance(title, this);
				activity.setFragment(playlistFragment, "SonosTube_Playlist_Fragment");
			}
		});
		
		if (Utils.bInEdit) { // 編集モード
			// In edit mode the row cannot be opened, the handle shows the move icon and the delete
			// button appears; outside edit mode the delete button is GONE and takes no space.
			bnSelect.setEnabled(false);
			ivDetailMove.setImageResource(R.mipmap.move);
			ibDelete.setVisibility(View.VISIBLE);
		} else {
			bnSelect.setEnabled(true);
			ivDetailMove.setImageResource(R.mipmap.detail);
			ibDelete.setVisibility(View.GONE);
		}
			
		ibDelete.setOnClickListener(view -> {
			// The confirmation dialog opens only when MainActivity reports storage permission;
			// otherwise the tap does nothing.
			if (activity.isStoragePermissionGranted()) {
				// Dialog colours follow Utils.darkMode: a white title on black in dark mode, a
				// black title on white otherwise, with grey body text in both.
				final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
				final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
				final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
				// With autoDismiss and cancelable both off, the dialog stays open until one of the
				// button callbacks dismisses it.
				new MaterialDialog.Builder(activity)
					.titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
					.title(title)
					.content(activity.getString(R.string.sonostube_delete) + "?")
					.autoDismiss(false).cancelable(false)
					.positiveText(R.string.sonostube_OK)
					.onPositive((dialog, which) -> {
						// Removing the last playlist deletes the stored playlists instead of
						// saving an empty map; any other removal rewrites the stored copy.
						Utils.stPlaylists.remove(title);
						if (Utils.stPlaylists.isEmpty()) {
							Utils.removeSonosTubePlaylists(activity);
						} else {
							Utils.saveSonosTubePlaylists(activity);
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
		// Moves between equal or out-of-range positions are ignored. A valid move swaps only those
		// two entries, so dragging from 0 to 1 exchanges the first two playlists, and the order is
		// saved after every step.
		if ((fromPosition != toPosition)
				&& (Utils.stPlaylists.size() > fromPosition)
				&& (Utils.stPlaylists.size() > toPosition)) {
			Utils.stPlaylists.swap(fromPosition, toPosition);
			Utils.saveSonosTubePlaylists(activity);
			// The moved row is animated without a rebind, which keeps the view order in step with
			// the swapped map.
			notifyItemMoved(fromPosition, toPosition);
		}
    }
	
	@Override
    public void onItemDismiss(int position) {
		
		// A swipe asks for the same confirmation as the delete button, but it skips the storage
		// permission check.
		if (Utils.stPlaylists.size() <= position) { return; }
		final String title = Utils.stPlaylists.getKey(position);
		if (title == null) { return; }
		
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
				Utils.stPlaylists.remove(title);
				if (Utils.stPlaylists.isEmpty()) {
					Utils.removeSonosTubePlaylists(activity);
				} else {
					Utils.saveSonosTubePlaylists(activity);
				}
				updateData();
				activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
				dialog.dismiss();
			})
			.negativeText(R.string.sonostube_cancel)
			.onNegative((dialog, which) -> {
				// Cancelling refreshes the list so that the swiped row is bound and drawn again.
				updateData();
				dialog.dismiss();
			})
			.positiveColorRes(R.color.blue).negativeColorRes(R.color.red)
			.show();
	}
}
