/*
 * Shows a single-choice list of result types. Each row gets a fixed label by its position and is
 * checked when its entry in Utils.allTypes equals selType. A click stores that row's entry and
 * redraws every row on the UI thread. It also sets Utils.bEnableVideoFilters to true only for
 * "video", then asks the FilterFragment to update its video filters.
 */
package frontier.sonostube.Type;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.FilterFragment;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class TypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    private FilterFragment fragment;
    /**
     * Read with equals() in onBindViewHolder, so it must be non-null by the first bind;
     * onCreateViewHolder seeds it beforehand.
     */
    public String selType;

    public TypeAdapter(MainActivity activity, FilterFragment fragment) {
        super();

        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // selType is copied from Utils.selType while no pick is held yet, so Utils.selType must be
        // set before the list appears and a pick not yet copied back is kept. Clicks update only
        // this field.
        if (selType == null) selType = Utils.selType;

        return new TypeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.type_item, parent, false));
    }
    
    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type lets any holder be recycled for any
        // row.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CheckedTextView ctvTitle = ((TypeHolder) holder).ctvTitle;

        // Labels follow position, so Utils.allTypes must list its entries in the same order: index
        // 0 default, 1 video, 2 playlist, and any index of 3 or more shows the channel label.
        switch (position) {
            case 0:
                ctvTitle.setText(R.string.sonostube_default_type);
                break;

            case 1:
                ctvTitle.setText(R.string.sonostube_video);
                break;

            case 2:
                ctvTitle.setText(R.string.sonostube_playlist);
                break;

            default:
                ctvTitle.setText(R.string.sonostube_channel);
                break;
        }

        if (selType.equals(Utils.allTypes.get(position)))
            ctvTitle.setChecked(true);
        else
            ctvTitle.setChecked(false);

        ctvTitle.setOnClickListener(l -> {
            selType = Utils.allTypes.get(position);

            // A full redraw is needed because the row checked before must be rebound to unchecked,
            // not just the clicked one.
            activity.runOnUiThread(this::notifyDataSetChanged);

            // Only the exact "video" entry enables the video filters; picking the default,
            // playlist or channel row turns them off before the fragment is updated.
            if (selType.equals("video"))
                Utils.bEnableVideoFilters = true;
            else
                Utils.bEnableVideoFilters = false;

            fragment.updateVideoFilters();
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from Utils.allTypes, not from the four labels, so extra entries all show
        // the channel label.
        return Utils.allTypes.size();
    }
}
