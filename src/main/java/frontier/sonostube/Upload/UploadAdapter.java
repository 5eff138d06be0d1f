/*
 * Shows a single-choice list of upload-time options, built the same way as the type list. Each row
 * shows a label by position and is checked when its Utils.allUploads entry equals selUpload. A
 * click stores that entry and redraws all rows on the UI thread; no filter flag or fragment is
 * involved.
 */
package frontier.sonostube.Upload;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class UploadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    public String selUpload;


    public UploadAdapter(MainActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // selUpload is copied from Utils.selUpload while no pick is held yet, so a pick not yet
        // copied back is kept. Clicks update only this field.
        if (selUpload == null) selUpload = Utils.selUpload;

        return new UploadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CheckedTextView ctvTitle = ((UploadHolder) holder).ctvTitle;

        // Utils.allUploads must follow this label order: index 0 default, 1 today, 2 this week,
        // and any index of 3 or more shows this month.
        switch (position) {
            case 0:
                ctvTitle.setText(R.string.sonostube_default_upload);
                break;

            case 1:
                ctvTitle.setText(R.string.sonostube_today);
                break;

            case 2:
                ctvTitle.setText(R.string.sonostube_this_week);
                break;

            default:
                ctvTitle.setText(R.string.sonostube_this_month);
                break;
        }

        // Compared with equals() on selUpload, so it must already be seeded by onCreateViewHolder.
        if (selUpload.equals(Utils.allUploads.get(position)))
            ctvTitle.setChecked(true);
        else
            ctvTitle.setChecked(false);

        ctvTitle.setOnClickListener(l -> {
            selUpload = Utils.allUploads.get(position);

            // Rebinds every row so the previous pick loses its check mark.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }

    @Override
    public int getItemCount() {
        return Utils.allUploads.size();
    }
}
