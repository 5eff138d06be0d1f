package frontier.sonostube.Fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import frontier.sonostube.Activity.MainActivity;

/**
 * A tab of the main screen; activity is the MainActivity it is attached to.
 */
public abstract class BaseFragment extends Fragment {
    protected MainActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
