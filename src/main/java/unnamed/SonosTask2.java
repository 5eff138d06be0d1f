/*
 * A Runnable that acts on the PlaylistController found through the listener's target. Kind 0 puts
 * its loader into the loading state, and any other kind stops the swipe-refresh indicator. Both
 * branches assume that target is a PlaylistController.
 */
package unnamed;

public final class SonosTask2 implements Runnable {
    public final byte kind;
    public final ScrollListener2 target;

    public SonosTask2(ScrollListener2 target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScrollListener2 channelItem = this.target;
                ((PlaylistController) channelItem.target).loader.setLoading(true);
                return;
            default:
                ScrollListener2 channelItem2 = this.target;
                ((PlaylistController) channelItem2.target).refreshLayout.setRefreshing(false);
                return;
        }
    }
}
