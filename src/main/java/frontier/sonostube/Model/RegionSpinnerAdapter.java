/*
 * Spinner adapter for region names that styles the selected item with the semi-bold typeface and
 * the dropdown rows with the regular one.
 */
package frontier.sonostube.Model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import frontier.sonostube.Utils;

import java.util.List;

public class RegionSpinnerAdapter extends ArrayAdapter<String> {

    public RegionSpinnerAdapter(Context context, int id, List<String> list) {
        super(context, id, list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The cast relies on the row layout passed as id being a single TextView, which
        // ArrayAdapter also requires when given no field id.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTypeface(Utils.semiBoldPanton);
        return textView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setTypeface(Utils.regularPanton);
        return textView;
    }
}
