/*
 * Holds the title TextView of one option row, looked up once per inflated view and given the Utils
 * regular typeface.
 */
package frontier.sonostube.Option;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class OptionHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;

    OptionHolder(View v) {
        super(v);
        tvTitle = v.findViewById(R.id.option_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
    }
}
