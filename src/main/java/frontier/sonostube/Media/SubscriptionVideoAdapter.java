/*
 * Feeds a RecyclerView with a list of YouTube videos, each shown in a VideoHolder and filled in by
 * a MediaBuilder in the Related list mode. Callers fill the list with clear and addItemList,
 * neither of which tells the view anything, and then call updateData to redraw. The swipe and drag
 * callbacks do nothing.
 */
package frontier.sonostube.Media;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SubscriptionFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionVideoAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter {
    private MainActivity activity;
    private final MediaBuilder mediaBuilder;
    private List<YouTubeMedia> videoList;
    private SubscriptionFragment fragment;

    public SubscriptionVideoAdapter(MainActivity activity, SubscriptionFragment fragment) {
        super();
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
        videoList = new ArrayList<YouTubeMedia>();
        this.fragment = fragment;
    }

    /**
     * Posts the full redraw to the UI thread, so this may be called from a background loader after
     * the list changes.
     */
    public void updateData() {
        activity.runOnUiThread(()->notifyDataSetChanged());
    }

    public void clear() {
        try {
            videoList.clear();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list is ignored, and items are appended after any already held, so call clear first
     * to replace the contents.
     */
    public void addItemList(List<YouTubeMedia> videoItems) {
        if ( videoItems != null) {
            videoList.addAll(videoItems);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new VideoHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Skips a position past the end, which can be asked for while the view still reflects a
        // longer list than the one now held.
        if (position >= videoList.size())
            return;
        mediaBuilder.buildVideo((VideoHolder) holder,videoList.get(position),position,
                Utils.ListMode.Related, null, null, null, fragment);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    /**
     * Every row reports the same type, so all rows reuse one kind of holder.
     */
    @Override
    public int getItemViewType(int position) {
        return -1;
    }
}
