/*
 * Shows the four media-type choices as a checkable list and stores the user's pick.
 * onBindViewHolder labels each row by its position and checks the row whose value equals
 * Utils.preferredMediaType. It also installs a click listener that writes the new value to that
 * static field and to Utils.sharedPref, then rebinds every row so the check mark moves.
 */
package frontier.sonostube.MediaType;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class MediaTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;

    public MediaTypeAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The row count comes from Utils.allMediaTypes, but labels and values are fixed by
        // positions 0 to 3 below. That list's length and the switches here must stay in step.
        return Utils.allMediaTypes.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MediaTypeHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_type_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        CheckedTextView ctvTitle = ((MediaTypeHolder) holder).ctvTitle;

        // Each case sets the checked state both ways because holders are recycled; without the
        // else, a view reused from the checked row would keep its mark.
        switch (position) {
            case 0:
                ctvTitle.setText(R.string.sonostube_media_type_Auto);
                if (Utils.preferredMediaType.equals("auto")) {
                    ctvTitle.setChecked(true);
                } else {
                    ctvTitle.setChecked(false);
                }
                break;
            case 1:
                ctvTitle.setText(R.string.sonostube_media_type_HD);
                if (Utils.preferredMediaType.equals("hd")) {
                    ctvTitle.setChecked(true);
                } else {
                    ctvTitle.setChecked(false);
                }
                break;
            case 2:
                ctvTitle.setText(R.string.sonostube_media_type_SD);
                if (Utils.preferredMediaType.equals("sd")) {
                    ctvTitle.setChecked(true);
                } else {
                    ctvTitle.setChecked(false);
                }
                break;
            case 3:
                ctvTitle.setText(R.string.sonostube_media_type_LD);
                if (Utils.preferredMediaType.equals("ld")) {
                    ctvTitle.setChecked(true);
                } else {
                    ctvTitle.setChecked(false);
                }
                break;
        }

        // The listener captures position, and both switches map 0 to auto, 1 to hd, 2 to sd and 3
        // to ld, so a click on row 2 stores sd.
        ctvTitle.setOnClickListener(v -> {
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            switch (position) {
                case 0:
                    Utils.preferredMediaType = "auto";
                    break;
                case 1:
                    Utils.preferredMediaType = "hd";
                    break;
                case 2:
                    Utils.preferredMediaType = "sd";
                    break;
                case 3:
                    Utils.preferredMediaType = "ld";
                    break;
            }
            editor.putString(activity.getString(R.string.key_preferred_media_type), Utils.preferredMediaType);
            // apply writes the preference asynchronously, but the static field is already updated,
            // so the rebind below reads the new value at once.
            editor.apply();

            activity.runOnUiThread(() -> this.notifyDataSetChanged());
        });
    }

    /**
     * Posts the refresh to the UI thread, so callers on other threads can trigger it.
     */
    public void updateData() {
        activity.runOnUiThread(() -> this.notifyDataSetChanged());
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
