/*
 * Runnable that acts on the FavoritePlaylistFragment behind a ScrollListener2: mode 0 turns its
 * touch helper back on, and any other mode hides the swipe-refresh indicator.
 */
package unnamed;

public final class RefreshEndTask implements Runnable {
    public final byte mode;
    public final ScrollListener2 owner;

    public RefreshEndTask(ScrollListener2 owner, byte mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((FavoritePlaylistFragment) owner.target).touchHelper.setActive(true);
                break;
            default:
                ((FavoritePlaylistFragment) owner.target).swipeRefresh.setRefreshing(false);
                break;
        }
        return;
    }
}
