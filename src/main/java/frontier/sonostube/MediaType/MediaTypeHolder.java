/*
 * Holds the row's CheckedTextView and sets its typeface once when the holder is made, so binding
 * only changes the text and checked state.
 */
package frontier.sonostube.MediaType;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class MediaTypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    MediaTypeHolder(View itemView) {
        super(itemView);
        ctvTitle = itemView.findViewById(R.id.media_type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
