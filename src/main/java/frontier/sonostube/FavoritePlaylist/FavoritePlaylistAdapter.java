/*
 * Shows the favorite playlists in Utils.fPlaylists as rows and keeps that shared store and its
 * saved copy in step with moves and deletes. Each position maps to a key, and each key maps to a
 * list; a two-item list holds the title and the thumbnail URL. Tapping a row opens a
 * FavoritePlaylistFragment for its key. In edit mode that tap is disabled and a delete button
 * appears instead. onItemMove and onItemDismiss implement ItemTouchHelperAdapter, and every delete
 * passes through a confirm dialog before the store is saved or, once empty, removed.
 */
package frontier.sonostube.FavoritePlaylist;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.FavoritePlaylistFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.List;

public class FavoritePlaylistAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {

    private MainActivity activity;

    public FavoritePlaylistAdapter(MainActivity activity) {

        this.activity = activity;
    }

    /**
     * Posts a full redraw to the UI thread, so dialog callbacks can call it right after changing
     * fPlaylists.
     */
    public void updateData() {

        activity.runOnUiThread(FavoritePlaylistAdapter.this::notifyDataSetChanged);
    }

    @Override
    public int getItemCount() {

        return Utils.fPlaylists.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new FavoritePlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {

        // This guard and the two below skip a position past the end, a null key, or a key with no
        // list, leaving a reused row showing its old content.
        if (Utils.fPlaylists.size() <= position) {

            return;
        }

        String playlistKey = Utils.fPlaylists.getKey(position);

        if (playlistKey == null) {

            return;
        }

        List<String> playlistItem = Utils.fPlaylists.get(playlistKey);

        if (playlistItem == null) {

            return;
        }

        FavoritePlaylistHolder playlistHolder = (FavoritePlaylistHolder) holder;

        final TextView tvTitle = playlistHolder.tvTitle;
        final ImageView ivThumbnail = playlistHolder.ivThumbnail;

        // Stays empty unless the list has exactly two items; that empty title then goes to the
        // fragment and to the delete dialog.
        String playlistTitle = "";

        if (playlistItem.size() == 2) {

            playlistTitle = playlistItem.get(0);

            tvTitle.setText(playlistTitle);

            String thumbnailUrl = playlistItem.get(1);

            // A URL containing no_thumbnail shows the bundled placeholder without loading
            // anything. Any other URL is loaded by Glide, with the placeholder used as the error
            // image.
            if (thumbnailUrl.contains("no_thumbnail")) {

                Glide.with(activity).load(R.mipmap.dummy_thumbnail_playlist).into(ivThumbnail);

            } else {

                Glide.with(activity).applyDefaultRequestOptions(new RequestOptions().
                        error(R.mipmap.dummy_thumbnail_playlist)).load(thumbnailUrl).into(ivThumbnail);
            }
        }

        Button bnSelect = playlistHolder.bnSelect;

        // Captured at bind, so a click acts on the entry the row showed when it was last bound.
        String finalPlaylistKey = playlistKey;
        String finalPlaylistTitle = playlistTitle;

        bnSelect.setOnClickListener(v -> {

            FavoritePlaylistFragment playlistFragment = FavoritePlaylistFragment.newInstance(finalPlaylistKey, finalPlaylistTitle);

            activity.setFragment(playlistFragment, "Favorite_Playlist_Fragment");
        });

        ImageButton ibDelete = playlistHolder.ibDelete;
        ImageView ivDetailMove = playlistHolder.ivDetailMove;

        // Utils.bInEdit is shared state; rows only reflect a change to it once they are rebound,
        // for example through updateData.
        if (Utils.bInEdit) {

            bnSelect.setEnabled(false);
            ivDetailMove.setImageResource(R.mipmap.move);
            ibDelete.setVisibility(View.VISIBLE);

        } else {

            bnSelect.setEnabled(true);
            ivDetailMove.setImageResource(R.mipmap.detail);
            ibDelete.setVisibility(View.GONE);
        }

        ibDelete.setOnClickListener(v -> {

            // Without storage permission the delete click does nothing here.
            if (activity.isStoragePermissionGranted()) {

                int textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;

                // Content text is grey: 155,155,155 on the black background and 100,100,100 on the
                // white one.
                int color = Utils.darkMode ? 155 : 100;

                int contentColor = Color.rgb(color, color, color);

                // Because autoDismiss and cancelable are both false, the dialog closes only
                // through the explicit dismiss in each button handler.
                new MaterialDialog.Builder(activity).
                        titleColor(textColor).backgroundColor(backgroundColor).contentColor(contentColor).title(finalPlaylistTitle).
                        content(activity.getString(R.string.sonostube_delete) + "?").
                        autoDismiss(false).
                        cancelable(false).
                        positiveText(R.string.sonostube_OK).
                        onPositive((dialog, which) -> {

                            Utils.fPlaylists.remove(finalPlaylistKey);

                            // Deleting the last entry removes the saved favorites instead of
                            // saving an empty store.
                            if (Utils.fPlaylists.isEmpty()) {

                                Utils.removeFavoritePlaylists(activity);

                            } else {

                                Utils.saveFavoritePlaylists(activity);
                            }

                            updateData();

                            activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));

                            dialog.dismiss();
                        }).
                        negativeText(R.string.sonostube_cancel).
                        onNegative((dialog, which) -> dialog.dismiss()).
                        positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
            }
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Ignores moves to the same spot and positions outside the store. For example, moving row
        // 3 to row 2 in a five-entry store swaps those two entries, saves at once, and animates
        // only that move instead of a full redraw.
        if ((fromPosition != toPosition) && (Utils.fPlaylists.size() > fromPosition) && (Utils.fPlaylists.size() > toPosition)) {

            Utils.fPlaylists.swap(fromPosition, toPosition);

            Utils.saveFavoritePlaylists(activity);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Handles a swiped row by asking to confirm deletion of its entry, using the same checks and
     * dialog as the delete button.
     */
    @Override
    public void onItemDismiss(int position) {

        if (Utils.fPlaylists.size() <= position) {

            return;
        }

        String playlistKey = Utils.fPlaylists.getKey(position);

        if (playlistKey == null) {

            return;
        }

        List<String> playlistItem = Utils.fPlaylists.get(playlistKey);

        if (playlistItem == null) {

            return;
        }

        if (playlistItem.size() == 2) {

            String playlistTitle = playlistItem.get(0);

            int textColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;

            int color = Utils.darkMode ? 155 : 100;

            int contentColor = Color.rgb(color, color, color);

            new MaterialDialog.Builder(activity).
                    titleColor(textColor).backgroundColor(backgroundColor).contentColor(contentColor).title(playlistTitle).
                    content(activity.getString(R.string.sonostube_delete) + "?").
                    autoDismiss(false).
                    cancelable(false).
                    positiveText(R.string.sonostube_OK).
                    onPositive((dialog, which) -> {

                        Utils.fPlaylists.remove(playlistKey);

                        if (Utils.fPlaylists.isEmpty()) {

                            Utils.removeFavoritePlaylists(activity);

                        } else {

                            Utils.saveFavoritePlaylists(activity);
                        }

                        updateData();

                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_deleted));

                        dialog.dismiss();
                    }).
                    negativeText(R.string.sonostube_cancel).
                    onNegative((dialog, which) -> {

                        // Unlike the button path, Cancel also redraws, which rebinds the swiped
                        // row so it shows again.
                        updateData();

                        dialog.dismiss();
                    }).
                    positiveColorRes(R.color.blue).negativeColorRes(R.color.red).show();
        }
    }
}
