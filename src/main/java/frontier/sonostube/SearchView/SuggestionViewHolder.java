/*
 * A plain holder, not a RecyclerView one, that caches the icon, title and paste views of a
 * suggestion row; only the title gets the Utils regular typeface.
 */
package frontier.sonostube.SearchView;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class SuggestionViewHolder {
    final ImageView ivSuggestion;
    final TextView tvSuggestion;
    final ImageButton ibPaste;

    SuggestionViewHolder(View v) {
        ivSuggestion = v.findViewById(R.id.suggestion_item_icon);
        tvSuggestion = v.findViewById(R.id.suggestion_item_title);
        ibPaste = v.findViewById(R.id.suggestion_item_paste);
        tvSuggestion.setTypeface(Utils.regularPanton);
    }
}
