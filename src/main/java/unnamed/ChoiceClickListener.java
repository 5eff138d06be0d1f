/*
 * Handles a click on one option row in the filter, sort and choice lists. The kind byte decides
 * which adapter type the target is cast to and which global option list the index reads. The
 * chosen value is then stored on that adapter and a follow-up task is queued on the activity's UI
 * thread. Kinds 0, 2 and 4 expect a FilterListAdapter, 1 expects an IndexerOff dialog, and 3 or
 * any other value expects a SortAdapter.
 */
package unnamed;

import android.view.View;

import frontier.sonostube.Activity.MainActivity;

public final class ChoiceClickListener implements View.OnClickListener {

	public final RecyclerAdapter target;
	public final int index;
	public final byte kind;

	public ChoiceClickListener(RecyclerAdapter target, int index, byte kind) {
		this.kind = kind;
		this.target = target;
		this.index = index;
	}

	@Override
	public final void onClick(android.view.View view) {
		int index = this.index;
		RecyclerAdapter target = this.target;
		switch (kind) {
			case 0: { // duration
				FilterListAdapter listAdapter = (FilterListAdapter) target;

				listAdapter.selectedValue = (String) AppGlobals.durationOptions.get(index);
				// Choosing "any" skips running the owner's task, but the UI update below is queued
				// either way.
				if (!listAdapter.selectedValue.equals("any")) {
					((VideoModeTask) listAdapter.owner).run();
				}

				listAdapter.activity.runOnUiThread(new FilterUpdateTask(listAdapter, (byte) 23));
				return;
			}
			case 1: {
				IndexerOff indexer = (IndexerOff) target;
				ControllerHolder controls = indexer.controller;

				// Picking the already selected choice only closes the dialog without pushing the
				// value again.
				if (index != indexer.selectedIndex) {
					ControllerHolder.selectValue(controls, indexer.choices[index]);
				}

				controls.dialog.dismiss();
				return;
			}
			case 2: { // feature
				FilterListAdapter listAdapter = (FilterListAdapter) target;

				listAdapter.selectedValue = (String) AppGlobals.featureOptions.get(index);
				if (!listAdapter.selectedValue.equals("any")) {
					((VideoModeTask) listAdapter.owner).run();
				}

				((MainActivity) listAdapter.activity).runOnUiThread(new TaskDispatcher2(listAdapter, (byte) 14));
				return;
			}
			case 3: { // order
				SortAdapter sortAdapter = (SortAdapter) target;
				sortAdapter.selectedValue = (String) AppGlobals.orderOptions.get(index);

				sortAdapter.activity.runOnUiThread(new TaskDispatcher2(sortAdapter, (byte) 23));
				return;
			}
			case 4: { // type
				FilterListAdapter listAdapter = (FilterListAdapter) target;
				listAdapter.selectedValue = (String) AppGlobals.typeOptions.get(index);

				((MainActivity) listAdapter.activity).runOnUiThread(new LabelUpdateTask(listAdapter, (byte) 1));

				FilterDialogFragment dialogFragment = (FilterDialogFragment) listAdapter.owner;
				// Any type other than "video" resets the duration and quality filters to "any"
				// before the dialog's task is queued.
				if (!dialogFragment.typeAdapter.selectedValue.equals("video")) {
					dialogFragment.durationAdapter.selectedValue = "any";
					dialogFragment.qualityAdapter.selectedValue = "any";

					dialogFragment.activity.runOnUiThread(new VideoModeTask(dialogFragment, (byte) 1));
				}
				return;
			}
			// Every kind outside 0 to 4 lands here, so such a listener's target must be a
			// SortAdapter.
			default: { // date
				SortAdapter sortAdapter = (SortAdapter) target;
				sortAdapter.selectedValue = (String) AppGlobals.dateOptions.get(index);

				sortAdapter.activity.runOnUiThread(new SortUpdateTask(sortAdapter, (byte) 0));
				return;
			}
		}
	}
}
