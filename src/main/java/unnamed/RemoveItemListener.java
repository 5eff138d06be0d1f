/*
 * Carries an owner and a position for two callbacks. invoke passes the owner, as an f21, and the
 * position to a PlayerListener's A. onEvent treats the owner as a PlaylistAdapter: it removes the
 * item at the position from the adapter's list and from the queue, refreshes the empty state,
 * posts an AdapterUiTask to the UI thread and dismisses the dialog.
 */
package unnamed;

import java.util.ArrayList;

public final class RemoveItemListener implements f01, Callback {
    public final byte mode;
    public final Object owner;
    public final int position;

    public RemoveItemListener(Object owner, int position, byte mode) {
        this.mode = mode;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void invoke(Object listener) {
        f21 item = (f21) this.owner;
        int n = this.position;
        ((PlayerListener) listener).A(item, n);
    }

    @Override
    public final void onEvent(Dialog2 dialog, Bundle2 bundle2) {
        switch (this.mode) {
            case 0:
                PlaylistAdapter adapter1 = (PlaylistAdapter) this.owner;
                adapter1.removeFromQueue((VideoItem) ((ArrayList) adapter1.items).remove(this.position));
                adapter1.showEmptyState();
                adapter1.activity.runOnUiThread(new AdapterUiTask(adapter1, (byte) 2));
                dialog.dismiss();
                return;
            // Any mode other than 0 removes only when the adapter has a playlist id that is
            // present in DialogState.playlists and the position is still inside the list.
            // Otherwise it just dismisses the dialog. It posts task mode 1, where mode 0 posts
            // mode 2.
            default:
                PlaylistAdapter adapter2 = (PlaylistAdapter) this.owner;
                ArrayList playlist = (ArrayList) adapter2.items;
                String key = adapter2.playlistId;
                if (key != null && DialogState.playlists.containsKey(key) && this.position < playlist.size()) {
                    VideoItem removedItem = (VideoItem) playlist.remove(this.position);
                    adapter2.removeFromQueue(removedItem);
                    adapter2.showEmptyState();
                    adapter2.activity.runOnUiThread(new AdapterUiTask(adapter2, (byte) 1));
                }
                dialog.dismiss();
        }
    }
}
