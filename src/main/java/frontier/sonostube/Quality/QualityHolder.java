/*
 * Holds the CheckedTextView of one quality row, found once per inflated view and given the Utils
 * regular typeface.
 */
package frontier.sonostube.Quality;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class QualityHolder extends RecyclerView.ViewHolder {
    final CheckedTextView ctvTitle;

    QualityHolder(View v) {
        super(v);
        ctvTitle = v.findViewById(R.id.quality_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
