/*
 * Acts on a MediaListAdapter: type 0 refreshes the list, and every other value shows the
 * sonostube_deleted toast through the adapter's activity.
 */
package unnamed;

import frontier.sonostube.R;

public final class DeletedNotifierTask implements Runnable {
   public final byte type;
   public final MediaListAdapter adapter;

   public DeletedNotifierTask(MediaListAdapter adapter, byte type) {
      this.type = type;
      this.adapter = adapter;
   }

   public final void run() {
      byte kind = this.type;
      MediaListAdapter listAdapter = this.adapter;
      // Case 1 and default act the same, so any nonzero type gives the toast.
      switch (kind) {
         case 0:
            listAdapter.refresh();
            break;
         case 1:
            listAdapter.activity.showResourceToast(R.string.sonostube_deleted);
            break;
         default:
            listAdapter.activity.showResourceToast(R.string.sonostube_deleted);
      }

   }
}
