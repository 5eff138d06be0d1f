/*
 * Feeds the search view's drop-down from an in-memory two-column cursor (_id, title) that is
 * rebuilt on each update, either from a JSON array of suggestions or from Utils.searchHistory. The
 * isHistory flag set by the last update chooses which icon bindView draws beside every row.
 * Tapping a row's text passes it to the search view with submit set to true, while the paste
 * button passes it with false.
 */
package frontier.sonostube.SearchView;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionCursorAdapter extends ResourceCursorAdapter {
    /**
     * CursorAdapter requires an _id column; here it is filled with the row index as a string, so
     * the rows get "0", "1" and so on.
     */
    private static final String[] columns = new String[]{"_id", "title"};
    private static final int INDEX_ID = 0;
    private static final int INDEX_TITLE = 1;

    private boolean isHistory = true;
    private int historyIcon = R.drawable.ic_history_white;
    private int suggestionIcon = R.drawable.ic_action_search_white;
    private int pasteIcon = R.drawable.ic_paste_arrow;
    private int textColor = Color.WHITE;

    private MaterialSearchView searchView;

    SuggestionCursorAdapter(Context context, MaterialSearchView searchView) {
        super(context, R.layout.suggestion_item, null, 0);
        this.searchView = searchView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new holder is built on every bind, so the three findViewById lookups run each time a
        // row is shown.
        SuggestionViewHolder viewHolder = new SuggestionViewHolder(view);
        ImageView ivSuggestion = viewHolder.ivSuggestion;
        TextView tvSuggestion = viewHolder.tvSuggestion;
        ImageButton ibPaste = viewHolder.ibPaste;
        final String suggestion = cursor.getString(INDEX_TITLE);
        tvSuggestion.setText(suggestion);
        tvSuggestion.setTextColor(textColor);

        if (isHistory) ivSuggestion.setImageResource(historyIcon);
        else ivSuggestion.setImageResource(suggestionIcon);

        ibPaste.setImageResource(pasteIcon);

        tvSuggestion.setOnClickListener(v -> searchView.setQuery(suggestion, true));
        ibPaste.setOnClickListener(v -> searchView.setQuery(suggestion, false));
    }

    void updateSuggestionAdapter(JSONArray entries) throws JSONException {
        isHistory = false;
        // The second MatrixCursor argument is only an initial capacity; an empty array yields an
        // empty cursor and so an empty drop-down.
        MatrixCursor cursor = new MatrixCursor(columns, entries.length());

        for (int i = 0; i < entries.length(); i++) {
            String[] temp = new String[columns.length];
            temp[INDEX_ID] = Integer.toString(i);
            temp[INDEX_TITLE] = entries.getString(i);
            cursor.addRow(temp);
        }

        // changeCursor swaps in the new cursor and closes the previous one.
        this.changeCursor(cursor);
    }

    void updateHistoryAdapter() {
        isHistory = true;
        MatrixCursor cursor = new MatrixCursor(columns, Utils.searchHistory.size());

        for (int i = 0; i < Utils.searchHistory.size(); i++) {
            String[] temp = new String[columns.length];
            temp[INDEX_ID] = Integer.toString(i);
            temp[INDEX_TITLE] = Utils.searchHistory.get(i);
            cursor.addRow(temp);
        }

        this.changeCursor(cursor);
    }

    /**
     * The icon and colour setters take effect on the next bind, because bindView reads these
     * fields each time.
     */
    void setHistoryIcon(int icon) {
        historyIcon = icon;
    }

    void setPasteIcon(int icon) {
        pasteIcon = icon;
    }

    void setSuggestionIcon(int icon) {
        suggestionIcon = icon;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
