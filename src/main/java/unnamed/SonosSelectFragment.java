/*
 * Shows a titled list of rows, taken from AppGlobals.displayRows, that the user can choose, with
 * apply and cancel buttons. zone, title and currentUuid are set before the view is created. If
 * zone is missing, the fragment dismisses itself and returns the bare layout. The rows are copied
 * once, and the apply listener receives the same copy and adapter, so indices held by the adapter
 * stay aligned with what apply reads. show always registers the fragment under a fixed tag.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

import java.util.ArrayList;

public class SonosSelectFragment extends BaseFragment {
    // Fragment arguments
    public SonosRoomAdapter zone;
    public String title;
    public String currentUuid;

    public SonosSelectFragment() {}

    public SonosSelectFragment(int ignored) {}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_sonos_select, container, false);
        
        // Without a zone there is nothing to select
        if (zone == null) {
            dismiss();
            return rootView;
        }

        // Initialize views
        TextView headerTitle = rootView.findViewById(R.id.sonos_select_title);
        headerTitle.setTypeface(AppGlobals.regularFont);
        headerTitle.setText(title);
        
        // Build selectable items
        ArrayList<Integer> selectableIndices = new ArrayList<>();
        // Copying keeps the indices collected below valid even if the shared list changes later.
        ArrayList<ListRow> displayRows = new ArrayList<>(AppGlobals.displayRows);

        // Type 3 rows are always selectable. Type 1 rows with a non-negative index are selectable
        // only when their uuid differs from currentUuid. Other rows are skipped. For example, rows
        // of type 3, type 1 with the current uuid, and type 1 with another uuid yield indices 0
        // and 2.
        for (int i = 0; i < displayRows.size(); i++) {
            ListRow row = displayRows.get(i);
            int type = row.type;
            if (type == 3) {
                selectableIndices.add(i);
            } else if (type == 1 && row.index >= 0) {
                // Include zones that are not the current one being edited
                if (!row.uuid.equals(currentUuid)) {
                    selectableIndices.add(i);
                }
            }
        }
        
        // Setup RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // The adapter receives positions into displayRows rather than the rows themselves.
        DeviceListAdapter selectionAdapter = new DeviceListAdapter(activity, selectableIndices, displayRows);
        
        RecyclerView selectionList = rootView.findViewById(R.id.sonos_select_list);
        selectionList.setHasFixedSize(false);
        selectionList.setLayoutManager(layoutManager);
        selectionList.setAdapter(selectionAdapter);
        selectionList.n();

        
        // Initialize buttons
        Button applyButton = rootView.findViewById(R.id.select_apply);
        applyButton.setTypeface(AppGlobals.regularFont);
        
        Button cancelButton = rootView.findViewById(R.id.select_cancel);
        cancelButton.setTypeface(AppGlobals.regularFont);
        
        // Set up button listeners
        applyButton.setOnClickListener(new ClickActionHandler(this, selectionAdapter, displayRows, (byte) 4));

        cancelButton.setOnClickListener(new CancelClickListener(this, (byte) 12));
        
        return rootView;
    }
    
    @Override
    public final void onStart() {
        // Intentionally empty.
    }

    @Override
    public final void show(androidx.fragment.app.a manager, String tag) {
        // An IllegalStateException raised while building or committing the transaction is ignored,
        // and the fragment is then not shown.
        try {
            // Always registered under a fixed tag instead of the passed one
            var transaction = new TransactionRecord(manager);
            transaction.addOperation(0, this, "Sonos_Select_Fragment", 1);
            transaction.prepareCommit();
            transaction.commit(true);
        } catch (IllegalStateException ignored) {}
    }


}
