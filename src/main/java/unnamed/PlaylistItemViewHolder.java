/*
 * Caches the child views of one playlist row so a RecyclerView adapter can rebind them without
 * repeated lookups. It also applies the app's shared fonts once, when the holder is created.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final View countBadge;
    public final TextView infoCountView;
    public final TextView titleView;
    public final TextView metaView;
    public final RelativeLayout selectLayout;
    public final ImageButton favoriteButton;

    public PlaylistItemViewHolder(View view) {
        super(view);
        // Each lookup uses an id from the row layout; findViewById returns null for an id it
        // cannot find, and each cast assumes the matching widget type.
        thumbnail = (ImageView) view.findViewById(R.id.playlist_item_thumbnail);
        countBadge = view.findViewById(R.id.playlist_item_count_badge);
        infoCountView = (TextView) view.findViewById(R.id.playlist_item_info_count);
        titleView = (TextView) view.findViewById(R.id.playlist_item_title);
        metaView = (TextView) view.findViewById(R.id.playlist_item_meta);
        selectLayout =
                (RelativeLayout) view.findViewById(R.id.playlist_item_select);
        favoriteButton =
                (ImageButton)
                        view.findViewById(R.id.playlist_item_favorite_list);

        // The count and title use the regular face and the meta line the italic face, both read
        // from AppGlobals when the holder is constructed.
        infoCountView.setTypeface(AppGlobals.regularFont);
        titleView.setTypeface(AppGlobals.regularFont);
        metaView.setTypeface(AppGlobals.italicFont);
    }
}
