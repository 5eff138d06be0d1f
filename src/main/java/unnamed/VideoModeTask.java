/*
 * Runnable that acts on a FilterDialogFragment. Mode 0 switches the type filter to "video" unless
 * it is already selected, and any other mode refreshes the duration and quality lists.
 */
package unnamed;

public final class VideoModeTask implements Runnable {
    public final byte mode;
    public final FilterDialogFragment owner;

    public VideoModeTask(FilterDialogFragment owner, byte mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // selectedType must be non-null here, because equals is called on it.
                if (!owner.typeAdapter.selectedType.equals("video")) {
                    FilterDialogFragment v = owner;
                    FilterListAdapter adapt = v.typeAdapter;
                    adapt.selectedType = "video";
                    // The type adapter's refresh is posted to the activity's UI thread.
                    v.activity.runOnUiThread(new AdapterRefreshTask(adapt, (byte) 0));
                }

                break;
            default:
                owner.durationAdapter.refresh();
                owner.qualityAdapter.refresh();
        }

    }
}
