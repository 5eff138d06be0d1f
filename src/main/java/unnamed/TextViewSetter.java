/*
 * A Runnable that sets a TextView's text to String.valueOf of an Integer. Both kind branches do
 * the same thing, and a null value shows as "null".
 */
package unnamed;

import android.widget.TextView;

public final class TextViewSetter implements Runnable {
    public final byte kind;
    public final TextView view;
    public final Integer value;

    public TextViewSetter(TextView view, Integer value, byte kind) {
        this.kind = kind;
        this.view = view;
        this.value = value;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Integer value = this.value;
        TextView view = this.view;
        switch (kind) {
            case 0:
                view.setText(String.valueOf(value));
                return;
            default:
                view.setText(String.valueOf(value));
                return;
        }
    }
}
