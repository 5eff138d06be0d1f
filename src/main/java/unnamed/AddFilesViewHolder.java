package unnamed;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row holder of the AppGlobals version's lists (the add-files row, and the base of ContentHeaderViewHolder).
 */
public class AddFilesViewHolder extends RecyclerView.ViewHolder {
    public AddFilesViewHolder(View view) {
        super(view);
    }
}
