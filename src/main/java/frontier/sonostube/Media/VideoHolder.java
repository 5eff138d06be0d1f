/*
 * Caches the views of one video_item row so that binding code such as MediaBuilder.buildVideo can
 * set text, images and button handlers without repeated lookups. The constructor finds each child
 * by id once and applies the app's shared typefaces to the text fields.
 */
package frontier.sonostube.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class VideoHolder extends ItemHolder {
    public final ImageView ivThumbnail;
    public final TextView tvTitle;
    public final TextView tvSource;
    public final TextView tvQuality;
    public final TextView tvDuration;
    public final TextView tvViewsTime;
    public final RelativeLayout rlSelect;
    public final ImageButton ibQueue;
    public final ImageButton ibAddToList;
    public final ImageButton ibDelete;
    public final View vDivider;
    public final LinearLayout llVideo;
    public final ImageView ivMove;

    /**
     * Each cast assumes the inflated layout gives that id the matching view type; a different type
     * throws ClassCastException when the holder is built.
     */
    public VideoHolder(View itemView) {
        super(itemView);
        ivThumbnail = (ImageView) itemView.findViewById(R.id.video_item_thumbnail);
        tvTitle = (TextView) itemView.findViewById(R.id.video_item_title);
        tvSource = (TextView) itemView.findViewById(R.id.video_item_source);
        tvQuality = (TextView) itemView.findViewById(R.id.video_item_quality);
        tvDuration = (TextView) itemView.findViewById(R.id.video_item_duration);
        tvViewsTime = (TextView) itemView.findViewById(R.id.video_item_views_time);
        rlSelect = (RelativeLayout) itemView.findViewById(R.id.video_item_select);
        ibQueue = (ImageButton) itemView.findViewById(R.id.video_item_queue);
        ibAddToList = (ImageButton) itemView.findViewById(R.id.video_item_add_list);
        ibDelete = (ImageButton) itemView.findViewById(R.id.video_item_delete);
        vDivider = itemView.findViewById(R.id.video_item_divider);
        llVideo = (LinearLayout) itemView.findViewById(R.id.video_item_content);
        ivMove = (ImageView) itemView.findViewById(R.id.video_item_move);

        // The typefaces are static fields of Utils, so they must be loaded before the first holder
        // is created for the custom fonts to show. Quality, duration and views/time get the light
        // weight, the title semi-bold and the source regular.
        tvQuality.setTypeface(Utils.lightPanton);
        tvDuration.setTypeface(Utils.lightPanton);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSource.setTypeface(Utils.regularPanton);
        tvViewsTime.setTypeface(Utils.lightPanton);
    }
}
