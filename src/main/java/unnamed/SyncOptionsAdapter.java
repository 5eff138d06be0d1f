/*
 * Binds a fixed three-row sync menu. Row 0 shows resync text with the menu label filled in, row 1
 * shows advanced-sync text with the delay and advance labels, and any other position shows
 * adjust-delay. Each row also gets its own start icon.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class SyncOptionsAdapter extends RecyclerAdapter
{
    @Override
    public final void onBindViewHolder(
            final RecyclerView.ViewHolder holder, final int position
    ) {
        final TextView text = ((SyncOptionViewHolder) holder).text;
        // Position 2 hides the separator line; every other row sets it to 0, which is
        // View.VISIBLE.
        holder.itemView.findViewById(R.id.option_item_line).setVisibility(position == 2 ? View.GONE : 0);
        if (position == 0) {
            text.setText(text.getContext().getString(R.string.sonostube_sync_use_menu, text.getContext().getString(R.string.sonostube_resync_video_audio)));
            CommonUtil.setStartIconWithDefaults(text, R.drawable.ic_pl_resync);
            return;
        }
        // Every position except 0 and 1 falls into this adjust-delay row.
        if (position != 1) {
            text.setText(R.string.sonostube_sync_adjust_delay);

            CommonUtil.setStartIconWithDefaults(text, R.drawable.ic_pl_stopwatch);
            return;
        }
        text.setText(text.getContext().getString(R.string.sonostube_sync_advanced_sync, text.getContext().getString(R.string.sonostube_delay_video), text.getContext().getString(R.string.sonostube_advance_video)));

        CommonUtil.setStartIconWithDefaults(text, R.drawable.ic_pl_shift);
    }
}
