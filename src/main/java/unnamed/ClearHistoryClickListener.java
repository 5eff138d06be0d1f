/*
 * Click handler for the playback history screen, with the action byte choosing what a click does.
 * Action 0 asks for confirmation before the history is cleared, and any other action reloads the
 * list.
 */
package unnamed;

import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public final class ClearHistoryClickListener implements View.OnClickListener {
   public final byte action;
   public final PlaybackHistoryFragment fragment;

   public ClearHistoryClickListener(PlaybackHistoryFragment fragment, byte action) {
      this.action = action;
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      byte action = this.action;
      PlaybackHistoryFragment fragment = this.fragment;
      switch (action) {
         case 0:
            MainActivity activity;
            // When the shared history list is empty, only a toast is shown and no dialog opens.
            if (AppGlobals.historyItems.isEmpty()) {
               activity = fragment.activity;
               activity.showResourceToast(R.string.sonostube_no_playback_history);
            } else {
               activity = fragment.activity;
               MaterialDialogBuilder dialog = new MaterialDialogBuilder(activity);
               dialog.setTitleFromAppName();
               StringBuilder content = new StringBuilder();
               content.append(fragment.getString(R.string.sonostube_clear_playback_history));
               content.append("?");
               dialog.content = content.toString();
               // Back and outside touches can't cancel the dialog, and tapping a button does not
               // close it by itself.
               dialog.cancelable = false;
               dialog.cancelOnTouchOutside = false;
               dialog.dismissOnButtonClick = false;
               // The negative button carries the OK label and the TaggedCallback that holds the
               // fragment, while the positive button carries the cancel label.
               dialog.setNegativeText(R.string.sonostube_OK);
               dialog.negativeCallback = new TaggedCallback(fragment, (byte)3);
               dialog.setPositiveText(R.string.sonostube_cancel);
               dialog.positiveCallback = new Platform((byte)16);
               dialog.showDialog();
            }
            break;
         default:
            // Every action other than 0 comes here and calls updateList with both flags false.
            fragment.updateList(false, false);
      }

   }
}
