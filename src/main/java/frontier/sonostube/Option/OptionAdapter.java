/*
 * Supplies a fixed three-row options list to a RecyclerView. Every row inflates the same
 * option_item layout into an OptionHolder, and the row position alone picks the title string, so
 * the order of the switch cases is the only mapping between positions and options.
 */
package frontier.sonostube.Option;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;

        switch (viewType) {
            default:
                itemView = inflater.inflate(R.layout.option_item, parent, false);
                break;
        }
        return new OptionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView tvTitle = ((OptionHolder)holder).tvTitle;

        switch (position) {
            case 0: tvTitle.setText(R.string.sonostube_sync_adjust_delay); break;
            case 1: tvTitle.setText(R.string.sonostube_sync_press_resync); break;
            // Position 2 and anything past it show the advanced-sync title; with getItemCount
            // returning 3, only position 2 reaches this branch.
            default: tvTitle.setText(R.string.sonostube_sync_advanced_sync); break;
        }

    }

    @Override
    public int getItemCount() { return 3; }
}
