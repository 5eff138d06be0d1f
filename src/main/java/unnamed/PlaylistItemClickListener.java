/*
 * Handles a tap on a playlist list item, choosing the action by mode. With mode 0 it builds a
 * FavoritePlaylistFragment with its view, list, loading and mode fields cleared and the item's
 * name and id set. It then shows the fragment through the adapter's activity under a fixed tag.
 * With any other mode it shows a confirmation dialog named after the item. The dialog cannot be
 * cancelled by back or an outside touch, and its OK button passes the item id to
 * DeleteConfirmListener.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import frontier.sonostube.R;

public final class PlaylistItemClickListener implements View.OnClickListener {
    /**
     * Only 0 is treated specially; every other value leads to the delete dialog.
     */
    public final byte mode;
    public final PlaylistListAdapter host;
    public final String itemName;
    public final String itemId;

    public PlaylistItemClickListener(final PlaylistListAdapter adapter, final String itemName, final String itemId, final byte mode) {
        this.mode = mode;
        host = adapter;
        this.itemName = itemName;
        this.itemId = itemId;
    }

    @Override
    public final void onClick(final View view) {
        switch (mode) {
            case 0: {
                final var Mediaadapter = host;
                final var itemName = this.itemName;
                final var itemId = this.itemId;
                final var FavoritePlaylistFragment = new FavoritePlaylistFragment(0);
                FavoritePlaylistFragment.recyclerView = null;
                FavoritePlaylistFragment.adapter = null;
                FavoritePlaylistFragment.emptyView = null;
                FavoritePlaylistFragment.progressBar = null;
                FavoritePlaylistFragment.items = null;
                FavoritePlaylistFragment.loadJob = null;
                FavoritePlaylistFragment.loaded = false;
                FavoritePlaylistFragment.editMode = false;
                FavoritePlaylistFragment.selectionMode = false;
                // The item name becomes the fragment title and the item id its playlist id.
                FavoritePlaylistFragment.title = itemName;
                FavoritePlaylistFragment.playlistId = itemId;
                Mediaadapter.activity.showFragment(FavoritePlaylistFragment, "Favorite_Playlist_Fragment");
                break;
            }

            default: {
                final PlaylistListAdapter mediaListAdapter = host;
                final String text = itemName;
                final String text2 = itemId;
                final Context context = mediaListAdapter.activity;
                final MaterialDialogBuilder materialDialog = new MaterialDialogBuilder(context);
                materialDialog.setTitleFromAppName();
                // The text reads as the localized delete word followed by the quoted item name and
                // a question mark.
                materialDialog.content = context.getString(R.string.sonostube_delete) + " \"" + text + "\"?";
                materialDialog.cancelable = false;
                materialDialog.cancelOnTouchOutside = false;
                materialDialog.autoDismiss = false;
                materialDialog.setNegativeText(R.string.sonostube_cancel);
                // Gets the adapter and item id so the deletion can act on this item; the negative
                // button gets a separate callback.
                materialDialog.positiveCallback = new DeleteConfirmListener(mediaListAdapter, text2, (byte) 0);
                materialDialog.setPositiveText(R.string.sonostube_OK);
                materialDialog.negativeCallback = new DialogButtonCallback((byte) 25);
                materialDialog.showDialog();
                break;
            }
        }
    }
}
