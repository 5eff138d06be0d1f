/*
 * Holds the title, ungroup and pause controls of one group row for a RecyclerView, looking each up
 * once by id and giving the title and ungroup buttons the shared regular and bold fonts.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class GroupViewHolder extends RecyclerView.ViewHolder {
    public final Button groupTitle;
    public final Button ungroupButton;
    public final ImageButton pauseButton;
    public GroupViewHolder(View view) {
        super(view);
        this.groupTitle = view.findViewById(R.id.group_title);
        this.ungroupButton = view.findViewById(R.id.ungroup_button);
        this.pauseButton = view.findViewById(R.id.pause_button);
        this.groupTitle.setTypeface(AppGlobals.regularFont);
        this.ungroupButton.setTypeface(AppGlobals.boldFont);
    }
}
