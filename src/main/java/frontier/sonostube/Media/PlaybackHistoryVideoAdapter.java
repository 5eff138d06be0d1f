/*
 * Lists the playback history as video rows and lets the user delete entries, each only after a
 * confirm dialog. The rows in videoList must stay index-aligned with Utils.playbackHistory, so
 * binding and deleting go ahead only while both lists have the same size. A confirmed delete
 * removes the same index from both lists, redraws the list and saves the joined history to shared
 * preferences. Rows are loaded with clear and addItemList, drawn by MediaBuilder, and cannot be
 * reordered.
 */
package frontier.sonostube.Media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.PlaybackHistoryFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PlaybackHistoryVideoAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
    private PlaybackHistoryFragment fragment;
    private MainActivity activity;
    /**
     * Built once from the activity and reused for every bind.
     */
    private final MediaBuilder mediaBuilder;
    private List<YouTubeMedia> videoList;

    public PlaybackHistoryVideoAdapter(MainActivity activity, PlaybackHistoryFragment fragment) {
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
        videoList = new ArrayList<>();
        this.fragment = fragment;
    }

    /**
     * Runs notifyDataSetChanged on the UI thread, so dialog callbacks or worker threads can call
     * it; on the UI thread runOnUiThread runs it at once.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Empties the rows without notifying; call updateData afterwards to redraw.
     */
    public void clear() {
        try {
            videoList.clear();
        }
        catch (ArrayIndexOutOfBoundsException ignore) {
        }
    }

    /**
     * Appends to the rows already held, and a null list is ignored; call clear first to replace
     * the rows and updateData to redraw.
     */
    public void addItemList(List<YouTubeMedia> videoList) {
        if (videoList != null)
            this.videoList.addAll(videoList);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * Every row has the same type; onCreateViewHolder ignores it and always inflates a video row.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
        // Binds only an in-range position while the rows and Utils.playbackHistory have equal
        // size; otherwise the holder is left untouched. E.g. with 5 rows but 4 history entries
        // nothing is bound, since an index would not point at the same entry in both lists.
        if (position < videoList.size() && videoList.size() == Utils.playbackHistory.size()) {
            mediaBuilder.buildVideo((VideoHolder) holder, videoList.get(position), position, Utils.ListMode.Related, null, null, null, fragment);
            RelativeLayout rlSelect = ((VideoHolder) holder).rlSelect;
            ImageButton ibDelete = ((VideoHolder) holder).ibDelete;
            ImageButton ibAddToList = ((VideoHolder) holder).ibAddToList;
            ImageView ivMove = ((VideoHolder) holder).ivMove;
            // Edit mode disables tapping the row and swaps the add-to-list button for the delete
            // button; normal mode is the reverse.
            if (Utils.bInEdit) {
                rlSelect.setEnabled(false);
                ibAddToList.setVisibility(View.GONE);
                ibDelete.setVisibility(View.VISIBLE);
            } else {
                rlSelect.setEnabled(true);
                ibAddToList.setVisibility(View.VISIBLE);
                ibDelete.setVisibility(View.GONE);
            }
            // The drag handle is always hidden because history rows can't be moved.
            ivMove.setVisibility(View.GONE);
            // The listener keeps the position from this bind.
            ibDelete.setOnClickListener(v -> {
                // Dark mode uses white on black with grey 155 content text; light mode uses black
                // on white with grey 100.
                int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                int selectedColor = Utils.darkMode ? 155 : 100;
                int contentColor = Color.rgb(selectedColor, selectedColor, selectedColor);
                // autoDismiss(false) makes each button handler dismiss the dialog itself;
                // cancelable(false) stops back presses and outside taps from closing it.
                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(videoList.get(position).title)
                        .content(activity.getString(R.string.sonostube_delete) + '?')
                        .autoDismiss(false)
                        .cancelable(false)
                        .positiveText(R.string.sonostube_OK)
                        .onPositive((dialog, which) -> {
                            // Checks again at confirm time, since the lists can change while the
                            // dialog is open; if they no longer line up it only redraws and
                            // closes.
                            if (position >= videoList.size() || videoList.size() != Utils.playbackHistory.size()) {
                                updateData();
                                dialog.dismiss();
                                return;
                            }
                            // Removes the same index from both lists to keep them aligned, then
                            // saves the history as one string joined with '®', each entry written
                            // by its toString.
                            videoList.remove(position);
                            Utils.playbackHistory.remove(position);
                            updateData();
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_playback_history), TextUtils.join("®", Utils.playbackHistory));
                            editor.apply();
                            activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
                            dialog.dismiss();
                        })
                        .negativeText(R.string.sonostube_cancel)
                        .onNegative((dialog, which) -> {
                            // Cancel deletes nothing but still redraws every row.
                            updateData();
                            dialog.dismiss();
                        })
                        .positiveColorRes(R.color.blue)
                        .negativeColorRes(R.color.red)
                        .show();
            });
        }
    }

    @Override
    public void onItemDismiss(final int position) {
        // Same guard as binding: no dialog opens if the swiped position is out of range or the two
        // lists differ in size.
        if (position < videoList.size() && videoList.size() == Utils.playbackHistory.size()) {
            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            int selectedColor = Utils.darkMode ? 155 : 100;
            int contentColor = Color.rgb(selectedColor, selectedColor, selectedColor);
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(videoList.get(position).title)
                    .content(activity.getString(R.string.sonostube_delete) + '?')
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.sonostube_OK)
                    .onPositive((dialog, which) -> {
                        // Removes the position passed to onItemDismiss from both lists, then saves
                        // the history the same way as the delete button.
                        videoList.remove(position);
                        Utils.playbackHistory.remove(position);
                        updateData();
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_playback_history), TextUtils.join("®", Utils.playbackHistory));
                        editor.apply();
                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));
                        dialog.dismiss();
                    })
                    .negativeText(R.string.sonostube_cancel)
                    .onNegative((dialog, which) -> {
                        // Cancel leaves the data as it is and notifies a full change, so the list
                        // is drawn again from it.
                        updateData();
                        dialog.dismiss();
                    })
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        }
    }

    /**
     * Does nothing: history order is fixed, so a drag changes neither list.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }
}
