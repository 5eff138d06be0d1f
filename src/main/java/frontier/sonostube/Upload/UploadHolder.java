/*
 * Holds one upload row's checkable title, looked up once when the view is inflated and set to the
 * regularPanton typeface, so rebinding only swaps text and check state.
 */
package frontier.sonostube.Upload;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class UploadHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;


    UploadHolder(View view) {
        super(view);

        ctvTitle = view.findViewById(R.id.upload_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
