/*
 * Shows one checkable row per entry of Utils.allDurations and tracks the user's pick in
 * selDuration, without writing it back to Utils. Rows 0, 1 and 2 get the default, short and medium
 * labels, and every later row gets the long label. A row is checked when its duration equals
 * selDuration. Clicking a row sets selDuration and redraws every row, so only the new pick stays
 * checked.
 */
package frontier.sonostube.Duration;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class DurationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;

    /**
     * The pick callers read from this adapter; nothing here copies it back to Utils.selDuration.
     */
    public String selDuration;

    public DurationAdapter(Activity activity) {

        this.activity = activity;
    }

    @Override
    public int getItemCount() {

        return Utils.allDurations.size();
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Copied from Utils.selDuration while no pick is held yet, so a pick not yet copied back
        // is kept; binding needs it to be non-null.
        if (selDuration == null) selDuration = Utils.selDuration;

        return new DurationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.duration_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final CheckedTextView ctvTitle = ((DurationHolder) holder).ctvTitle;

        switch (position) {
            case 0:
                ctvTitle.setText(R.string.sonostube_default_duration);
                break;
            case 1:
                ctvTitle.setText(R.string.sonostube_short_time);
                break;
            case 2:
                ctvTitle.setText(R.string.sonostube_medium_time);
                break;
            default:
                ctvTitle.setText(R.string.sonostube_long_time);
                break;
        }

        // For example, clicking row 2 sets selDuration to allDurations.get(2); after the redraw
        // only row 2 matches here and shows as checked.
        if (selDuration.equals(Utils.allDurations.get(position))) {

            ctvTitle.setChecked(true);

        } else {

            ctvTitle.setChecked(false);
        }

        ctvTitle.setOnClickListener(v -> {

            selDuration = Utils.allDurations.get(position);

            activity.runOnUiThread(DurationAdapter.this::notifyDataSetChanged);
        });

        // While Utils.bEnableVideoFilters is false the rows cannot be clicked, but the checked
        // mark still shows the current pick.
        ctvTitle.setEnabled(Utils.bEnableVideoFilters);
    }
}
