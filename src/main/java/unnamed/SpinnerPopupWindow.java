/*
 * Drop-down popup for a CompatSpinner, anchored to the spinner and modal. show() recomputes width
 * and horizontal offset through updateLayout before displaying. It then applies text direction and
 * alignment and checks the spinner's current selection in the list. Showing a hidden popup
 * registers a global layout listener, together with a dismiss listener that receives it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import frontier.sonostube.R;

public final class SpinnerPopupWindow extends ListPopupWindowHolder implements SpinnerPopup {
    public final CompatSpinner spinner;
    public DropDownListAdapter adapter;
    public int horizontalOffset;
    public final Rect tempRect = new Rect();
    public CharSequence hintText;

    public SpinnerPopupWindow(CompatSpinner compatSpinner, Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.spinnerStyle, 0);
        this.spinner = compatSpinner;
        anchorView = compatSpinner;
        modal = true;
        popup.setFocusable(true);
        itemClickListener = new PopupItemClickListener(this, (byte) 0);
    }

    @Override
    public final void setPromptText(CharSequence charSequence) {
        this.hintText = charSequence;
    }

    @Override
    public final void setHorizontalOffset(int i) {
        this.horizontalOffset = i;
    }

    @Override
    public final void show(int i, int i2) {
        PopupGlobalLayoutListener popupGlobalLayoutListener;
        PopupWindow popupWindow = this.popup;
        // Captured before show() so that only a popup that was hidden registers the layout
        // listener below.
        boolean isShowing = popupWindow.isShowing();
        updateLayout();
        // Mode 2 marks the popup as not needing the input method, and single choice mode on the
        // list lets the selected row be checked.
        popupWindow.setInputMethodMode(2);
        show();
        ExpandableListHost expandableListHost = this.dropDownList;
        expandableListHost.setChoiceMode(1);
        expandableListHost.setTextDirection(i);
        expandableListHost.setTextAlignment(i2);
        i = this.spinner.getSelectedItemPosition();
        // The list is touched only once the popup is actually showing; the same position is used
        // for both selection and checked state.
        if (popupWindow.isShowing() && expandableListHost != null) {
            expandableListHost.setListSelectionHidden(false);
            expandableListHost.setSelection(i);
            if (expandableListHost.getChoiceMode() != 0) {
                expandableListHost.setItemChecked(i, true);
            }
        }
        if (!isShowing) {
            ViewTreeObserver viewTreeObserver = this.spinner.getViewTreeObserver();
            if (viewTreeObserver != null) {
                popupGlobalLayoutListener = new PopupGlobalLayoutListener(this, (byte) 1);
                viewTreeObserver.addOnGlobalLayoutListener(popupGlobalLayoutListener);
                popupWindow.setOnDismissListener(new PopupDismissListener(this, popupGlobalLayoutListener));
            }
        }
    }

    @Override
    public final CharSequence getHintText() {
        return this.hintText;
    }

    @Override
    public final void setAdapter(ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        this.adapter = (DropDownListAdapter) listAdapter;
    }

    /**
     * Sets content width and horizontal offset from the background padding, the spinner padding
     * and popupWidth; show() calls it first so the popup uses these values.
     */
    public final void updateLayout() {
        int i;
        Drawable background = this.popup.getBackground();
        Rect rect = this.spinner.backgroundPadding;
        int i2 = 0;
        if (background != null) {
            background.getPadding(rect);
            boolean layoutFlag = LayoutUtils.supported;
            // In right-to-left layout the background's right padding shifts the popup right;
            // otherwise its left padding shifts it left. Without a background both paddings are
            // zeroed.
            if (this.spinner.getLayoutDirection() == 1) {
                i2 = rect.right;
            } else {
                i2 = -rect.left;
            }
        } else {
            rect.right = 0;
            rect.left = 0;
        }
        i = this.spinner.getPaddingLeft();
        int paddingRight = this.spinner.getPaddingRight();
        int width = this.spinner.getWidth();
        int i3 = this.spinner.popupWidth;
        // A popupWidth of -2 measures the content, caps it at the display width minus the
        // background paddings, and never goes narrower than the spinner's inner width. -1 uses the
        // inner width, and any other value is taken as given. For example, a 400-pixel spinner
        // with 16-pixel paddings and -1 gets 368.
        if (i3 == -2) {
            i3 = this.spinner.measureContentWidth(this.adapter, this.popup.getBackground());
            int i4 = this.spinner.getContext().getResources().getDisplayMetrics().widthPixels - rect.left;
            int i5 = rect.right;
            int i6 = i4 - i5;
            if (i3 > i6) {
                i3 = i6;
            }
            setContentWidth(Math.max(i3, (width - i) - paddingRight));
        } else if (i3 == -1) {
            setContentWidth((width - i) - paddingRight);
        } else {
            setContentWidth(i3);
        }
        boolean layoutFlag = LayoutUtils.supported;
        // Right-to-left aligns the popup's right edge with the inner right edge, reading
        // dropDownWidth after setContentWidth; left-to-right starts at the left padding. For
        // example, left padding 16 and offset 8 give 24 before the background shift.
        if (this.spinner.getLayoutDirection() == 1) {
            i = ((width - paddingRight) - this.dropDownWidth) - this.horizontalOffset;
        } else {
            i += this.horizontalOffset;
        }
        this.dropDownHorizontalOffset = i2 + i;
    }
}
