/*
 * Shows one checkable row per entry in Utils.allQualities and keeps the user's pick in selQuality,
 * which starts from Utils.selQuality when the first row view is created. A tap stores that row's
 * quality and redraws the whole list so the check mark follows the pick; nothing here writes the
 * pick back to Utils. Every row is disabled while Utils.bEnableVideoFilters is false.
 */
package frontier.sonostube.Quality;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class QualityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;

    /**
     * Null until onCreateViewHolder first runs; onBindViewHolder calls equals on it, so binding
     * depends on a holder having been created first and on Utils.selQuality being non-null at that
     * point.
     */
    public String selQuality;

    public QualityAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return Utils.allQualities.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        RecyclerView.ViewHolder viewHolder;

        // Read from Utils only while no pick is held yet, so a pick not yet copied back is
        // kept.
        if (selQuality == null) selQuality = Utils.selQuality;
        itemView = inflater.inflate(R.layout.quality_item, parent, false);
        viewHolder = new QualityHolder(itemView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        CheckedTextView ctvTitle = ((QualityHolder)holder).ctvTitle;

        // Position 0 shows the default-quality label and every later position shows the HD label,
        // whatever quality string sits at that index.
        if (position == 0) ctvTitle.setText(R.string.sonostube_default_quality);
        else ctvTitle.setText(R.string.sonostube_hd_quality);

        if (selQuality.equals(Utils.allQualities.get(position))) ctvTitle.setChecked(true);
        else ctvTitle.setChecked(false);

        ctvTitle.setOnClickListener(v -> {
            selQuality = Utils.allQualities.get(position);
            activity.runOnUiThread(this::notifyDataSetChanged);
        });

        ctvTitle.setEnabled(Utils.bEnableVideoFilters);
    }
}
