/*
 * Caches the views of one channel row (thumbnail, title, subscriber and view counts, and a
 * selectable container) so an adapter can fill them without looking them up again, and gives the
 * three text views their fixed typefaces once, when the row is created.
 */
package frontier.sonostube.Media;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class ChannelHolder extends RecyclerView.ViewHolder
{
    final ImageView ivThumbnail;
    final TextView tvTitle;
    final TextView tvSubscribers;
    final TextView tvViews;
    final RelativeLayout rlSelect;

    ChannelHolder(View itemView)
    {
        super(itemView);
        ivThumbnail = itemView.findViewById(R.id.channel_item_thumbnail);
        tvTitle = itemView.findViewById(R.id.channel_item_title);
        tvSubscribers = itemView.findViewById(R.id.channel_item_subscribers);
        tvViews = itemView.findViewById(R.id.channel_item_views);
        rlSelect = itemView.findViewById(R.id.channel_item_select);

        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSubscribers.setTypeface(Utils.regularPanton);
        tvViews.setTypeface(Utils.lightPanton);
    }
}
