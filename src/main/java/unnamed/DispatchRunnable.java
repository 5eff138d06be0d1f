/*
 * Deferred hand-off of one VideoItem to the playlist host's controller. Each kind value, including
 * any outside 0 to 2, ends in the same controller.then(item) call, so kind does not change the
 * result.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final byte kind;
    public final PlaylistAdapter adapter;
    public final VideoItem item;

    public DispatchRunnable(PlaylistAdapter playlistAdapter, VideoItem videoItem, byte b) {
        this.kind = b;
        this.adapter = playlistAdapter;
        this.item = videoItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte b = this.kind;
        VideoItem videoItem = this.item;
        PlaylistAdapter playlistAdapter = this.adapter;
        switch (b) {
            case 0:
                // The adapter's host and controller are read when run executes, not when the
                // runnable is built.
                playlistAdapter.host.controller.then(videoItem);
                return;
            case 1:
                playlistAdapter.host.controller.then(videoItem);
                return;
            case 2:
                playlistAdapter.host.controller.then(videoItem);
                return;
            default:
                playlistAdapter.host.controller.then(videoItem);
                return;
        }
    }
}
