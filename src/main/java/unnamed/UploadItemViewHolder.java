package unnamed;

import android.view.View;
import android.widget.CheckedTextView;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

/** ViewHolder for items that show a list of media items to be uploaded **/
public final class UploadItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Name of media item
     **/
    public final CheckedTextView title;

    public UploadItemViewHolder(View v) {
        super(v);

        // Looked up once per holder; the title is always shown in the italic font.
        title = v.findViewById(R.id.upload_item_title);
        title.setTypeface(AppGlobals.italicFont);
    }
}
