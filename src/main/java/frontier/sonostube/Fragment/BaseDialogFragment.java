package frontier.sonostube.Fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import frontier.sonostube.Activity.MainActivity;

/**
 * A dialog or page shown over the main screen; activity is the MainActivity it is attached to.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    protected MainActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
