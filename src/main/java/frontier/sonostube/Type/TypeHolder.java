/*
 * Holds one type row's checkable title, found once when the row's view is inflated and given the
 * regularPanton typeface, so a rebind changes only text and check state.
 */
package frontier.sonostube.Type;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class TypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    TypeHolder(View view) {
        super(view);

        ctvTitle = view.findViewById(R.id.type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
