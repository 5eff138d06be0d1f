/*
 * Shows Utils.searchList as a mixed list of video, playlist and channel rows. getItemViewType maps
 * each result's kind to a type number, and onCreateViewHolder inflates the matching layout for
 * that number. onBindViewHolder then fills the row through MediaBuilder, chosen by the holder's
 * class. The adapter keeps no list of its own and reads the shared Utils.searchList each time, so
 * whatever changes that list must call updateData to redraw.
 */
package frontier.sonostube.Media;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

@SuppressWarnings("deprecation")
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;
    private final MediaBuilder mediaBuilder;

    public SearchAdapter(MainActivity activity) {
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
    }

    /**
     * Runs notifyDataSetChanged on the UI thread, so it can be called from any thread.
     */
    public void updateData() {
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public int getItemCount() {
        return Utils.searchList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Kinds map to video 0, playlist 1 and channel 2; any other kind falls back to 0 and is
        // shown as a video row.
        switch (Utils.searchList.get(position).kind) {
            case "youtube#video":
                return 0;

            case "youtube#playlist":
                return 1;

            case "youtube#channel":
                return 2;

            default:
                return 0;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new PlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false));

            case 2:
                return new ChannelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false));

            default:
                return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Positions outside the current list are skipped.
        if (position >= 0 && position < Utils.searchList.size()) {
            if (holder instanceof VideoHolder) {
                // Videos are built in Related mode with no list, playlist name or fragment;
                // playlists and channels get only the result itself.
                mediaBuilder.buildVideo((VideoHolder) holder, Utils.searchList.get(position), position, Utils.ListMode.Related, null, null, null, null);
            }
            else if (holder instanceof PlaylistHolder) {
                mediaBuilder.buildPlaylist((PlaylistHolder) holder, Utils.searchList.get(position));
            }
            else if (holder instanceof ChannelHolder) {
                mediaBuilder.buildChannel((ChannelHolder) holder, Utils.searchList.get(position));
            }
        }
    }
}
