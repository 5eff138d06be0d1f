/*
 * Handles clicks for FilterDialogFragment. Action 0 copies the five filter choices from the
 * dialog's adapters into AppGlobals and posts an empty "filter_changed" result to the parent
 * fragment manager, but only when at least one choice differs; any other action does neither. Both
 * actions then dismiss the dialog the same way.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public final class FilterApplyClickListener implements View.OnClickListener {
    public final byte action;
    public final FilterDialogFragment owner;

    public FilterApplyClickListener(FilterDialogFragment owner, byte action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        FilterDialogFragment owner = this.owner;
        switch (action) {
            case 0:
                // Each stored global is the receiver of equals, so all five must be non-null. If
                // only the sort order changed, all five are still copied and one result is posted;
                // if nothing changed, no result is sent.
                if (!AppGlobals.selectedType.equals(owner.typeAdapter.selectedValue)
                        || !AppGlobals.selectedOrder.equals(owner.sortAdapter.selectedOption)
                        || !AppGlobals.selectedDate.equals(owner.uploadAdapter.selectedOption)
                        || !AppGlobals.selectedDuration.equals(owner.durationAdapter.selectedValue)
                        || !AppGlobals.selectedFeature.equals(owner.qualityAdapter.selectedValue)) {
                    AppGlobals.selectedType = owner.typeAdapter.selectedValue;
                    AppGlobals.selectedOrder = owner.sortAdapter.selectedOption;
                    AppGlobals.selectedDate = owner.uploadAdapter.selectedOption;
                    AppGlobals.selectedDuration = owner.durationAdapter.selectedValue;
                    AppGlobals.selectedFeature = owner.qualityAdapter.selectedValue;
                    owner.getParentManager().setResult(Bundle.EMPTY, "filter_changed");
                }

                owner.dismissInternal(false, false);
                break;
            default:
                owner.dismissInternal(false, false);
                break;
        }
    }
}
