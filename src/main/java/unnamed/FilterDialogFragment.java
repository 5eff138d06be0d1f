/*
 * Shows the filter screen: five lists (type, sort, upload, duration, quality), each with its own
 * adapter and linear layout manager. Adapters and layout managers are made once in onCreate and
 * attached again each time onCreateView inflates a new view, so state held by the adapters
 * outlives the view. onDestroyView detaches the layout managers, because a LinearLayoutManager can
 * belong to only one RecyclerView at a time and reattaching it to the next view would otherwise
 * throw. The apply and close buttons share one listener class, told apart by a byte.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

public class FilterDialogFragment extends BaseFragment {
    /**
     * Created in onCreate and kept across views; they stay null until then, so onCreateView must
     * not run before onCreate.
     */
    public FilterListAdapter typeAdapter       = null;
    public LinearLayoutManager typeLayout         = null;
    public SortAdapter sortAdapter    = null;
    public LinearLayoutManager sortLayout            = null;
    public SortAdapter uploadAdapter  = null;
    public LinearLayoutManager uploadLayout          = null;
    public FilterListAdapter durationAdapter   = null;
    public LinearLayoutManager durationLayout        = null;
    public FilterListAdapter qualityAdapter    = null;
    public LinearLayoutManager qualityLayout         = null;
    /**
     * The last inflated view, kept only so onDestroyView can find the lists; null while no view
     * exists.
     */
    private View filterView = null;

    @Override
    public final void onDestroyView() {
        // Skips a repeated call, or a call before any view was created.
        if (filterView != null) {
            ((RecyclerView) filterView.findViewById(R.id.type_list)).setLayoutManager(null);
            ((RecyclerView) filterView.findViewById(R.id.sort_list)).setLayoutManager(null);
            ((RecyclerView) filterView.findViewById(R.id.upload_list)).setLayoutManager(null);
            ((RecyclerView) filterView.findViewById(R.id.duration_list)).setLayoutManager(null);
            ((RecyclerView) filterView.findViewById(R.id.quality_list)).setLayoutManager(null);
            // Cleared so a second onDestroyView does nothing.
            filterView = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeLayout = new LinearLayoutManager(activity);
        typeAdapter = new FilterListAdapter(activity, this);
        sortLayout = new LinearLayoutManager(activity);
        // The sort and upload lists use the same adapter class, told apart only by the byte 0 or
        // 1.
        sortAdapter = new SortAdapter(activity, (byte)0);
        uploadLayout = new LinearLayoutManager(activity);
        uploadAdapter = new SortAdapter(activity, (byte)1);
        durationLayout = new LinearLayoutManager(activity);
        // The type adapter receives the fragment itself, while duration and quality each get a
        // separate VideoModeTask built on the fragment.
        durationAdapter = new FilterListAdapter((Activity) activity, new VideoModeTask(this, (byte) 0));
        qualityLayout = new LinearLayoutManager(activity);
        qualityAdapter = new FilterListAdapter(activity, new VideoModeTask(this, (byte) 0));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        ImageButton ok_button = (ImageButton) v.findViewById(R.id.filter_apply_button);
        ImageButton close_button = (ImageButton) v.findViewById(R.id.filter_close_button);
        TextView filter = (TextView) v.findViewById(R.id.filter_title);
        TextView type = (TextView) v.findViewById(R.id.filter_type);
        TextView sort = (TextView) v.findViewById(R.id.filter_sort);
        TextView upload = (TextView) v.findViewById(R.id.filter_upload);
        TextView duration = (TextView) v.findViewById(R.id.filter_duration);
        TextView quality = (TextView) v.findViewById(R.id.filter_quality);
        filter.setTypeface(AppGlobals.regularFont);
        type.setTypeface(AppGlobals.boldFont);
        sort.setTypeface(AppGlobals.boldFont);
        upload.setTypeface(AppGlobals.boldFont);
        duration.setTypeface(AppGlobals.boldFont);
        quality.setTypeface(AppGlobals.boldFont);

        RecyclerView list = (RecyclerView) v.findViewById(R.id.type_list);
        // setHasFixedSize(false) lets each list resize as its content changes.
        list.setHasFixedSize(false);
        list.setLayoutManager(typeLayout);
        list.setAdapter(typeAdapter);

        RecyclerView sortList = (RecyclerView) v.findViewById(R.id.sort_list);
        sortList.setHasFixedSize(false);
        sortList.setLayoutManager(sortLayout);
        sortList.setAdapter(sortAdapter);

        RecyclerView uploadList = (RecyclerView) v.findViewById(R.id.upload_list);
        uploadList.setHasFixedSize(false);
        uploadList.setLayoutManager(uploadLayout);
        uploadList.setAdapter(uploadAdapter);

        RecyclerView durationList = (RecyclerView) v.findViewById(R.id.duration_list);
        durationList.setHasFixedSize(false);
        durationList.setLayoutManager(durationLayout);
        durationList.setAdapter(durationAdapter);

        RecyclerView qualityList = (RecyclerView) v.findViewById(R.id.quality_list);
        qualityList.setHasFixedSize(false);
        qualityList.setLayoutManager(qualityLayout);
        qualityList.setAdapter(qualityAdapter);

        ok_button.setOnClickListener(new FilterApplyClickListener(this, (byte) 0));
        // Same listener type as the apply button, differing only in byte 1.
        close_button.setOnClickListener(new FilterApplyClickListener(this, (byte) 1));

        filterView = v;
        return v;
    }
}
