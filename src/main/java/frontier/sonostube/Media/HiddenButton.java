/*
 * Keeps an image button GONE at all times while recording requests: every setVisibility call
 * stores whether VISIBLE was asked for in visible, then runs onChange so other code can act on
 * that stored state.
 */
package frontier.sonostube.Media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class HiddenButton extends AppCompatImageButton {
    public Runnable onChange;
    public boolean visible = true;

    public HiddenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setVisibility(View.GONE);
    }

    public void setOnChange(Runnable r) { this.onChange = r; }

    // Remembers the requested visibility but always stays hidden
    @Override
    public void setVisibility(int v) {
        visible = (v == View.VISIBLE);
        super.setVisibility(View.GONE);
        if(onChange != null) onChange.run();
    }
}
