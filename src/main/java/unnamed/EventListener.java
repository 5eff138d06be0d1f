package unnamed;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public interface EventListener {
    /**
     * Single callback that receives a dialog together with the action (button) that was chosen.
     */
    void onEvent(MaterialDialog dialog2, DialogAction bundle2);
}
