/*
 * Fills the accessibility node for a TextInputLayout's field. It reports the typed text or a
 * fallback, builds the hint from hint and helper text, and links the node to the label or icon
 * view. It also sets the max length and the error, and passes the node info and events on through
 * layout.i.b().
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public final class TextInputAccessibilityDelegate extends AccessibilityDelegateBase {
    public final TextInputLayout layout;

    public TextInputAccessibilityDelegate(TextInputLayout textInputLayout) {
        this.layout = textInputLayout;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityActionNames info) {
        CharSequence hint;

        final AccessibilityNodeInfo node = info.nodeInfo;
        // The platform delegate fills the node first; the steps below override parts of it.
        this.originalDelegate.onInitializeAccessibilityNodeInfo(view, node);

        final EditText editText = this.layout.getEditText();

        CharSequence text = editText != null ? editText.getText() : null;
        CharSequence hintText = this.layout.getHint();
        CharSequence helperText = this.layout.getHelperText();
        CharSequence errorText = this.layout.getError();
        CharSequence placeholderText = this.layout.getPlaceholderText();

        int maxLength = this.layout.getCounterMaxLength();
        CharSequence counterText = this.layout.getCounterOverflowDescription();

        boolean textEmpty = TextUtils.isEmpty(text);
        boolean hintEmpty = TextUtils.isEmpty(hintText);

        boolean hintEnabled = this.layout.B0;
        boolean errorShown = !TextUtils.isEmpty(errorText);
        boolean counterEmpty = TextUtils.isEmpty(counterText);
        // An error is reported when error text or a counter overflow description is non-empty.
        boolean showError = errorShown || !counterEmpty;

        if (!hintEmpty) {
            hint = hintText.toString();
        } else {
            hint = "";
        }

        if (!TextUtils.isEmpty(helperText)) {
            final CaptionController counter = this.layout.q;
            // Helper text is added only when the caption controller's display state is 2 and it
            // has both a helper view and helper text. Example: hint "Name" with helper "Required"
            // becomes "Name, Required".
            if (counter.captionDisplayState == 2 && counter.helperTextView != null && !TextUtils.isEmpty(counter.helperText)) {
                hint = TextUtils.isEmpty(hint) ? helperText.toString() : ((Object) hint) + ", " + helperText;
            }
        }

        final ButtonHolder buttonHolder = this.layout.h;
        final View labelView = buttonHolder.labelView;

        // Visibility 0 is View.VISIBLE. A visible label is announced as labelling this field and
        // read before it; otherwise the field is read after the icon view.
        if (labelView.getVisibility() == 0) {
            node.setLabelFor(labelView);
            node.setTraversalAfter(labelView);
        } else {
            node.setTraversalAfter(buttonHolder.iconView);
        }

        // Text precedence: the typed text, else the hint (with the placeholder appended when B0 is
        // false), else the placeholder alone.
        if (!textEmpty) {
            info.setText(text);
        } else if (!TextUtils.isEmpty(hint)) {
            info.setText(hint);

            if (!hintEnabled && placeholderText != null) {
                info.setText(((Object) hint) + ", " + placeholderText);
            }
        } else if (placeholderText != null) {
            info.setText(placeholderText);
        }

        if (!TextUtils.isEmpty(hint)) {
            node.setHintText(hint);
            // The node is marked as showing its hint only while the field is empty.
            node.setShowingHintText(textEmpty);
        }

        // Max length is reported only when the text length equals the counter maximum. Example:
        // max 10 with 10 characters reports 10; with 9 characters it reports -1.
        if (text == null || text.length() != maxLength) {
            maxLength = -1;
        }

        node.setMaxTextLength(maxLength);

        if (showError) {

            // Error text wins over the counter description when both exist.
            node.setError(!errorShown ? counterText : errorText);
        }

        this.layout.i.b().m(info);
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(view, event);

        this.layout.i.b().n(event);
    }
}
