/*
 * Item-click bridge for a list dialog. It passes the clicked position and the dialog to
 * params.clickListener, then dismisses the dialog when params.dismissOnClick is false.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
   public final DialogParams params;
   public final DialogHolder dialog;

   public DialogItemClickListener(DialogParams params, DialogHolder dialog) {
      this.params = params;
      this.dialog = dialog;
   }

   @Override
   public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
      params.clickListener.onClick(dialog.alertDialog, position);
      if (!params.dismissOnClick) {
         dialog.alertDialog.dismiss();
      }
   }
}
