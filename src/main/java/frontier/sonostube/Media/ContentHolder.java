/*
 * Holds the views of the header row shown above a list of videos: the title, a description with
 * its toggle button, like and dislike counts, speaker and add-to-list buttons, an up-next label
 * with an autoplay switch, the queue edit and save controls, and a divider. Extending ItemHolder
 * lets DetailAdapter keep it beside its video rows under one holder type. Every lookup and
 * typeface setting happens once, in the constructor, so binding code only sets text, colors,
 * visibility and listeners.
 */
package frontier.sonostube.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

class ContentHolder extends ItemHolder
{
    final TextView tvContentTitle;
    final ImageButton ibDescription;
    final TextView tvContentViewsTime;
    final TextView tvContentDescription;
    final ImageView ivLikes;
    final ImageView ivDislikes;
    final TextView tvLikes;
    final TextView tvDislikes;
    final ImageButton ibSpeaker;
    final ImageButton ibAddToList;
    final TextView tvUpNext;
    final View vAutoplay;
    final Switch swAutoplay;
    final View vQueue;
    final View vQueueBottom;
    final RelativeLayout rlEdit;
    final ImageView ivEdit;
    final TextView tvEdit;
    final RelativeLayout rlSave;
    final TextView tvSave;
    final View vDivider;

    /**
     * Each id is looked up in the inflated header layout. If an id is missing, findViewById leaves
     * that field null, and a missing text view then throws a NullPointerException in its
     * setTypeface call below.
     */
    ContentHolder(View itemView)
    {
        super(itemView);
        tvContentTitle = itemView.findViewById(R.id.content_title_view);
        ibDescription = itemView.findViewById(R.id.description_button);
        tvContentViewsTime =  itemView.findViewById(R.id.content_views_time);
        tvContentDescription =  itemView.findViewById(R.id.description_view);
        ivLikes = itemView.findViewById(R.id.likes_image);
        ivDislikes = itemView.findViewById(R.id.dislikes_image);
        tvLikes = itemView.findViewById(R.id.likes_view);
        tvDislikes = itemView.findViewById(R.id.dislikes_view);
        ibSpeaker = itemView.findViewById(R.id.speaker_button);
        ibAddToList = itemView.findViewById(R.id.add_list_button);
        tvUpNext = itemView.findViewById(R.id.up_next);
        vAutoplay = itemView.findViewById(R.id.autoplay_view);
        swAutoplay = itemView.findViewById(R.id.autoplay);
        vQueue = itemView.findViewById(R.id.queue_view);
        vQueueBottom = itemView.findViewById(R.id.queue_view_bottom);
        rlEdit = itemView.findViewById(R.id.queue_edit);
        ivEdit = itemView.findViewById(R.id.queue_edit_image);
        tvEdit = itemView.findViewById(R.id.queue_edit_text);
        rlSave = itemView.findViewById(R.id.queue_save);
        tvSave = itemView.findViewById(R.id.queue_save_text);
        vDivider = itemView.findViewById(R.id.content_item_divider);

        // Typefaces are read from static Utils fields at construction time, so a header built
        // before those fields are set keeps whatever they held then.
        tvContentTitle.setTypeface(Utils.semiBoldPanton);
        tvContentViewsTime.setTypeface(Utils.lightPanton);
        tvLikes.setTypeface(Utils.regularPanton);
        tvDislikes.setTypeface(Utils.regularPanton);
        tvContentDescription.setTypeface(Utils.lightPanton);
        tvUpNext.setTypeface(Utils.regularPanton);
        swAutoplay.setTypeface(Utils.regularPanton);
        tvEdit.setTypeface(Utils.regularPanton);
        tvSave.setTypeface(Utils.regularPanton);
    }
}
