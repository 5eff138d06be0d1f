/*
 * Lists rooms as checkable rows for a multi-select. sonosSelectList holds indices into
 * Utils.sonosIndices, and the public selectedSonosList collects the indices the user ticks. Each
 * tap toggles one index and redraws the list so the check marks follow the selection.
 */
package frontier.sonostube.Sonos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

public class SonosSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;

    private List<Integer> sonosSelectList;
    /**
     * Holds Integer objects, so remove(singleIndex) in the click handler removes by value rather
     * than by position.
     */
    public List<Integer> selectedSonosList = new ArrayList<>();

    public SonosSelectAdapter(MainActivity activity, List<Integer> sonosSelectList) {
        this.activity = activity;
        this.sonosSelectList = sonosSelectList;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return sonosSelectList == null ? 0 : sonosSelectList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        RecyclerView.ViewHolder viewHolder;

        itemView = inflater.inflate(R.layout.sonos_select_item, parent, false);
        viewHolder = new SonosSelectHolder(itemView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // A position outside the list leaves the recycled row untouched, so the row keeps whatever
        // text and check state it last showed.
        if (sonosSelectList == null || position < 0 || position >= sonosSelectList.size()) return;

        CheckedTextView ctvTitle = ((SonosSelectHolder)holder).ctvTitle;
        final Integer singleIndex = sonosSelectList.get(position);

        // An entry is shown only if it is non-null and points inside Utils.sonosIndices; other
        // entries are skipped the same way as above.
        if (singleIndex == null || singleIndex < 0 || singleIndex >= Utils.sonosIndices.size()) return;

        ctvTitle.setText(Utils.sonosIndices.get(singleIndex).name);

        if (selectedSonosList.contains(singleIndex)) ctvTitle.setChecked(true);
        else ctvTitle.setChecked(false);

        ctvTitle.setOnClickListener(v -> {
            if (selectedSonosList.contains(singleIndex))
                selectedSonosList.remove(singleIndex);
            else
                selectedSonosList.add(singleIndex);
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }
}
