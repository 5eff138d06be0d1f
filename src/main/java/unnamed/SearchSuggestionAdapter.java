/*
 * Feeds the search view's drop-down from a two-column cursor (_id, title), built either from the
 * global pending items list in history mode or from a JSON array of suggestions. Both paths build
 * a MatrixCursor and install it through swapCursor, which updates cursorValid and idColumn,
 * notifies observers and closes the replaced cursor. Each row is bound with the title, an icon
 * chosen by mode, and click listeners on the row and its paste button. Filtering goes through a
 * SuggestionFilter that is created lazily and points back to this adapter.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.R;
import frontier.sonostube.SearchView.MaterialSearchView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter for search suggestions and search history.
 */

public final class SearchSuggestionAdapter extends BaseAdapter implements Filterable {

    /**
     * The current rows. This adapter owns the cursor and closes it once it is swapped out.
     */
    public Cursor cursor = null;

    public final LayoutInflater inflater;
    public final int dropDownLayout;
    public final int itemLayout;
    public final MaterialSearchView searchView;

    /**
     * True exactly when cursor is non-null; only swapCursor changes it.
     */
    public boolean cursorValid = false;
    /**
     * Index of the _id column in the current cursor, or -1 when there is none.
     */
    public int idColumn = -1;
    public SuggestionFilter suggestionFilter;
    public boolean historyMode;
    public int historyIcon;
    public int searchIcon;
    public int textColor;
    public ColorStateList iconTint;

    public static final String[] COLUMNS = {"_id", "title"};

    public SearchSuggestionAdapter(Context context, MaterialSearchView searchView) {
        dropDownLayout = R.layout.suggestion_item;
        itemLayout = R.layout.suggestion_item;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        historyMode = true;
        historyIcon = R.drawable.ic_pl_history;
        searchIcon = R.drawable.ic_search;
        textColor = -1;
        iconTint = ColorStateList.valueOf(0xffa8a8a8);
        this.searchView = searchView;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the position is out of range, otherwise the row's
        // _id. Rows from showHistory and showSuggestions use their own index, so position 2 yields
        // id 2.
        if (cursorValid && cursor != null) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(idColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getItem(int position) {
        if (cursorValid && cursor != null) {
            // Returns the shared cursor moved to the row, not a copy, so it shows that row only
            // until the cursor moves again.
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        if (cursorValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        // Unlike getView, this ignores whether moveToPosition succeeded and returns null when no
        // cursor is set.
        if (cursorValid) {
            cursor.moveToPosition(position);
            if (convertView == null) {
                view = inflater.inflate(dropDownLayout, parent, false);
            } else {
                view = convertView;
            }
            bindView(view, cursor);
            return view;
        } else {
            return null;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Views must only be requested while a cursor is set and the position is in range.
        if (cursorValid) {
            if (cursor.moveToPosition(position)) {
                if (convertView == null) {
                    view = inflater.inflate(itemLayout, parent, false);
                } else {
                    view = convertView;
                }
                bindView(view, cursor);
                return view;
            } else {
                TaskDispatcher.throwIllegalState(TextUtil.concat(position, "couldn't move cursor to position "));
                return null;
            }

        } else {
            TaskDispatcher.throwIllegalState("this should only be called when the cursor is valid");
            return null;
        }
    }

    public void bindView(View view, Cursor cursor) {
        ImageView icon = view.findViewById(R.id.suggestion_item_icon);
        TextView text = view.findViewById(R.id.suggestion_item_title);
        ImageButton up = view.findViewById(R.id.suggestion_item_paste);
        text.setTypeface(AppGlobals.italicFont);
        // Column 1 is the title column from COLUMNS.
        String suggestion = cursor.getString(1);
        text.setText(suggestion);
        text.setTextColor(textColor);
        text.setTypeface(AppGlobals.italicFont);

        if (historyMode) {
            icon.setImageResource(historyIcon);
        } else {
            icon.setImageResource(searchIcon);
        }
        up.setImageResource(R.drawable.ic_pl_arrow_up_left);
        icon.setImageTintList(iconTint);
        up.setImageTintList(iconTint);
        // Row clicks use kind 0 and the paste button uses kind 1; both carry the suggestion text.
        view.setOnClickListener(new SuggestionClickListener(this, suggestion, (byte) 0));
        up.setOnClickListener(new SuggestionClickListener(this, suggestion, (byte) 1));
    }

    @Override
    public Filter getFilter() {
        if (suggestionFilter == null) {
            // Created on the first request and reused afterwards.
            suggestionFilter = new SuggestionFilter();
            suggestionFilter.adapter = this;
        }
        return suggestionFilter;
    }

    public void swapCursor(Cursor newCursor) {
        Cursor oldCursor;
        // Swapping in the current cursor again does nothing, so a cursor still in use is never
        // closed.
        if (newCursor == cursor) {
            oldCursor = null;
        } else {
            oldCursor = cursor;
            cursor = newCursor;
            if (newCursor != null) {
                idColumn = newCursor.getColumnIndexOrThrow("_id");
                cursorValid = true;

                notifyDataSetChanged();
            } else {
                idColumn = -1;
                cursorValid = false;

                notifyDataSetInvalidated();
            }
        }

        // The old cursor is closed only after the new one is installed and observers have been
        // notified.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    public void showHistory() {
        historyMode = true;
        // Row ids are list indexes, so three pending items give rows 0, 1 and 2.
        MatrixCursor cursor = new MatrixCursor(COLUMNS, AppGlobals.pendingItems.size());
        for (int i = 0; i < AppGlobals.pendingItems.size(); i++) {
            cursor.addRow(new String[]{Integer.toString(i), (String) AppGlobals.pendingItems.get(i)});
        }
        swapCursor(cursor);
    }

    public void showSuggestions(JSONArray array) throws JSONException {
        historyMode = false;
        MatrixCursor cursor = new MatrixCursor(COLUMNS, array.length());
        // An exception from getString propagates before swapCursor runs, so the cursor already
        // shown stays in place.
        for (int i = 0; i < array.length(); i++) {
            cursor.addRow(new String[]{Integer.toString(i), array.getString(i)});
        }
        swapCursor(cursor);
    }

}
