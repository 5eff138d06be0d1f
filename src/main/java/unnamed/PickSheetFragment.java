/*
 * List picker that newInstance builds by storing a title, the items, the current index and a
 * listener on a new fragment. onCreateView later inflates the layout, fills the title and the list
 * through PickListAdapter, and sends taps to PickItemClickListener. switchLabel and switchChecked
 * must be set before the view is created for the optional switch row to appear.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import frontier.sonostube.R;

public class PickSheetFragment extends BaseFragment {
    public String title;
    public ArrayList items;
    /**
     * -1 means no current selection; only values above 3 change the initial scroll position.
     */
    public int selectedIndex = -1;
    public PickListener listener;
    public String switchLabel;
    public boolean switchChecked;
    public OptionDialogListener tapHandler;
    public ArrayList secondaryItems;

    public static PickSheetFragment newInstance(final String title, final ArrayList items, final int selectedIndex, final PickListener listener) {
        final PickSheetFragment fragment = new PickSheetFragment();
        fragment.title = title;
        fragment.items = items;
        fragment.selectedIndex = selectedIndex;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_pick_sheet, viewGroup, false);
        // Without items, the sheet closes at once and returns the inflated layout without filling
        // it.
        if (items == null) {
            closeSheet();
            return inflate;
        }
        final TextView textView = (TextView) inflate.findViewById(R.id.pick_title);
        textView.setText(title);
        textView.setTypeface(AppGlobals.regularFont);
        final ListView listView = (ListView) inflate.findViewById(R.id.pick_list);
        listView.setAdapter(new PickListAdapter(this, activity, items));
        listView.setOnItemClickListener(new PickItemClickListener(this));

        if (switchLabel != null) {
            final View switchLine = inflate.findViewById(R.id.pick_switch_line);
            int color;
            if (AppGlobals.autoHide) {
                // The divider colour follows AppGlobals.autoHide: opaque dark grey when it is set,
                // opaque light grey otherwise.
                color = -14277082;
            } else {
                color = -1776412;
            }
            switchLine.setBackgroundColor(color);
            switchLine.setVisibility(View.VISIBLE);
            final Switch switch1 = (Switch) inflate.findViewById(R.id.pick_switch);
            switch1.setText(switchLabel);
            switch1.setTypeface(AppGlobals.italicFont);
            switch1.setChecked(switchChecked);
            switch1.setVisibility(View.VISIBLE);
            CommonUtil.applySwitchTheme(switch1);
            // Toggles are passed to CheckedChangeHandler with kind 3, which holds a reference to
            // this fragment.
            switch1.setOnCheckedChangeListener(new CheckedChangeHandler(this, (byte) 3));
        }
        // Scrolls so the selected row sits about three rows below the top; for example, index 10
        // starts the list at row 7. Indexes up to 3 need no scroll.
        if (selectedIndex > 3) {
            listView.setSelection(selectedIndex - 3);
        }
        return inflate;
    }
}
