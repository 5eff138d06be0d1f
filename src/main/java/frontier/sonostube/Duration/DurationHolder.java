/*
 * Holds the checkable title of one duration row, found once when the row is created and given the
 * Utils.regularPanton typeface.
 */
package frontier.sonostube.Duration;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class DurationHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    DurationHolder(View itemView) {

        super(itemView);

        ctvTitle = itemView.findViewById(R.id.duration_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
