/*
 * Caches the views of a content header row, found once by id, and styles its text with the shared
 * AppGlobals typefaces: the title and up-next label in the regular face, views/time, description,
 * autoplay and queue edit/save labels in italics, and action labels in bold. Callers then read the
 * public fields to bind data without repeated lookups. The inflated view must contain every id
 * whose result is styled, since setTypeface is called straight on the lookup results.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import frontier.sonostube.R;

public final class ContentHeaderViewHolder extends AddFilesViewHolder {
	public final TextView titleView;

	public final ImageButton descriptionButton;

	public final TextView viewsTimeView;

	public final TextView descriptionView;

	public final View roomCard;

	public final ViewGroup actionsContainer;

	public final View addListButton;

	public final View queueAction;

	public final View shareAction;

	public final View youtubeAction;

	public final View orderAction;

	public final TextView upNextView;

	public final View autoplayView;

	public final Switch autoplaySwitch;

	public final View queueView;

	public final View queueViewBottom;

	public final RelativeLayout queueEditLayout;

	public final ImageView queueEditImage;

	public final TextView queueEditText;

	public final RelativeLayout queueSaveLayout;

	public final ImageView queueSaveImage;

	public final TextView queueSaveText;

	public final View contentItemDivider;

	public final View contentInfo;

	public final View contentHeading;

	public ContentHeaderViewHolder(View view) {
		super(view);

		// Results are cast without null checks; an id absent from the layout leaves its field
		// null, and fails at once for the views styled below.
		this.titleView = ((TextView) view.findViewById(R.id.content_title_view));

		this.descriptionButton = ((ImageButton) view.findViewById(R.id.description_button));

		this.viewsTimeView = ((TextView) view.findViewById(R.id.content_views_time));

		this.descriptionView = ((TextView) view.findViewById(R.id.description_view));

		// The room card's name, subtitle and volume labels are styled below but not kept as
		// fields.
		this.roomCard = view.findViewById(R.id.room_card);

		// Each child of this container is expected to be a ViewGroup whose second child is the
		// label TextView.
		this.actionsContainer = (ViewGroup) view.findViewById(R.id.content_actions);

		this.addListButton = view.findViewById(R.id.add_list_button);

		this.queueAction = view.findViewById(R.id.queue_action);

		this.shareAction = view.findViewById(R.id.share_action);

		this.youtubeAction = view.findViewById(R.id.youtube_action);

		this.orderAction = view.findViewById(R.id.order_action);

		this.upNextView = ((TextView) view.findViewById(R.id.up_next));

		this.autoplayView = view.findViewById(R.id.autoplay_view);

		this.autoplaySwitch = ((Switch) view.findViewById(R.id.autoplay));

		this.queueView = view.findViewById(R.id.queue_view);

		this.queueViewBottom = view.findViewById(R.id.queue_view_bottom);

		this.queueEditLayout = ((RelativeLayout) view.findViewById(R.id.queue_edit));

		this.queueEditImage = ((ImageView) view.findViewById(R.id.queue_edit_image));

		this.queueEditText = ((TextView) view.findViewById(R.id.queue_edit_text));

		this.queueSaveLayout = ((RelativeLayout) view.findViewById(R.id.queue_save));

		this.queueSaveImage = ((ImageView) view.findViewById(R.id.queue_save_image));

		this.queueSaveText = ((TextView) view.findViewById(R.id.queue_save_text));

		this.contentItemDivider = view.findViewById(R.id.content_item_divider);

		this.contentInfo = view.findViewById(R.id.content_info);

		this.contentHeading = view.findViewById(R.id.content_heading);

		this.titleView.setTypeface(AppGlobals.regularFont);

		this.viewsTimeView.setTypeface(AppGlobals.italicFont);

		this.descriptionView.setTypeface(AppGlobals.italicFont);

		this.upNextView.setTypeface(AppGlobals.regularFont);

		((TextView) view.findViewById(R.id.room_card_name)).setTypeface(AppGlobals.regularFont);

		((TextView) view.findViewById(R.id.room_card_subtitle)).setTypeface(AppGlobals.italicFont);

		((TextView) view.findViewById(R.id.room_card_volume)).setTypeface(AppGlobals.regularFont);

		// Styles the label at index 1 of every action child in bold; an action with a different
		// structure breaks these casts.
		for (int i = 0; i < this.actionsContainer.getChildCount(); i++) {
			((TextView) ((ViewGroup) this.actionsContainer.getChildAt(i)).getChildAt(1)).setTypeface(AppGlobals.boldFont);
		}

		this.autoplaySwitch.setTypeface(AppGlobals.italicFont);

		this.queueEditText.setTypeface(AppGlobals.italicFont);

		this.queueSaveText.setTypeface(AppGlobals.italicFont);
	}
}
