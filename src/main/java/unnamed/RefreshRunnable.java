/*
 * Runs one UI update on a PlaylistController, chosen by the action code: stopping the swipe
 * refresh, showing or hiding the progress bar, or switching the list adapter's loading state. Code
 * 5 checks whether the list is at its bottom and, if so, loads the next page or reports that none
 * is left. Code 6 and any unknown code only stop the swipe refresh.
 */
package unnamed;

import frontier.sonostube.R;

public final class RefreshRunnable implements Runnable {
    public final byte action;
    public final PlaylistController controller;

    public RefreshRunnable(PlaylistController playlistController, byte action) {
        this.action = action;
        this.controller = playlistController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte action = this.action;
        PlaylistController controller = this.controller;
        switch (action) {
            case 0:
                controller.loading = false;
                controller.swipeRefreshLayout.setRefreshing(false);
                return;
            case 1:
                // 0 is View.VISIBLE.
                controller.progressBar.setVisibility(0);
                return;
            case 2:
                controller.listAdapter.setLoading(false);
                return;
            case 3:
                controller.listAdapter.setLoading(true);
                return;
            case 4:
                // Clears both the shared page index and the controller's loading flag, then hides
                // both indicators; 8 is View.GONE.
                AppState.loadingPageIndex = -1;
                controller.loading = false;
                controller.progressBar.setVisibility(8);
                controller.swipeRefreshLayout.setRefreshing(false);
                return;
            case 5:
                // At the bottom of the list: load the next page or report that there is none.
                if (!controller.recyclerView.canScrollVertically(1) && controller.recyclerView.canScrollVertically(-1) && !controller.loadingMore) {
                    // A positive nextPageIndex means another page exists; -1 means none, and
                    // endReached makes the toast appear only once.
                    if (AppState.nextPageIndex > 0) {
                        controller.loadMore();
                    } else if (AppState.nextPageIndex == -1 && !controller.endReached) {
                        controller.endReached = true;
                        // Posts code 6 so the refresh indicator stops on the UI thread.
                        controller.activity.runOnUiThread(new RefreshRunnable(controller, (byte) 6));
                        controller.activity.showToast(R.string.sonostube_no_more_videos);
                    }
                }
                return;
            case 6:
                controller.swipeRefreshLayout.setRefreshing(false);
                return;
            default:
                controller.swipeRefreshLayout.setRefreshing(false);
                return;
        }
    }
}
