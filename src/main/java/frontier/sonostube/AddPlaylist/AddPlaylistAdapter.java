/*
 * Lists each entry of Utils.stPlaylists as a row with a title and a select button. Selecting a row
 * adds this adapter's video id to that playlist's list. The click handler looks the list up again
 * by the shown title. If the id is already there, it only shows a toast; otherwise it appends the
 * id, saves the playlists and shows a different toast. Whenever the list is found, it also
 * schedules the dialog fragment tagged Add_Playlist_Fragment to be dismissed half a second later.
 */
package frontier.sonostube.AddPlaylist;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.List;

public class AddPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    private String videoId;

    /**
     * videoId may be null, in which case selecting a row does nothing at all.
     */
    public AddPlaylistAdapter(MainActivity activity, String videoId) {

        this.activity = activity;
        this.videoId = videoId;
    }

    @Override
    public int getItemCount() {

        return Utils.stPlaylists.size();
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new AddPlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Skips a position past the end of stPlaylists, leaving the reused row showing whatever it
        // last held.
        if (Utils.stPlaylists.size() <= position) {

            return;
        }

        final String playlistTitle = Utils.stPlaylists.getKey(position);

        AddPlaylistHolder playlistHolder = (AddPlaylistHolder) holder;

        final TextView tvTitle = playlistHolder.tvTitle;
        final Button bnSelect = playlistHolder.bnSelect;

        tvTitle.setText(playlistTitle);

        bnSelect.setOnClickListener(v -> {

            if (videoId != null) {

                // Looked up by the title text, which was set from the key at bind time, so it
                // names the same entry the row shows.
                List<String> oldPlaylist = Utils.stPlaylists.get(tvTitle.getText().toString());

                if (oldPlaylist != null) {

                    // The dismissal is posted 500 ms later on the button's view, whether or not
                    // the video ends up added. An IllegalStateException from the fragment manager
                    // is caught and only printed.
                    v.postDelayed(() -> {

                        try {

                            FragmentManager fragmentManager = activity.getSupportFragmentManager();

                            Fragment fragment = fragmentManager.findFragmentByTag("Add_Playlist_Fragment");

                            if (fragment != null) {

                                DialogFragment dialogFragment = (DialogFragment) fragment;

                                dialogFragment.dismissAllowingStateLoss();
                            }

                        } catch (IllegalStateException ex) {

                            ex.printStackTrace();
                        }

                    }, 500);

                    if (oldPlaylist.contains(videoId)) {

                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_already_existed));

                    } else {

                        // The id is appended to the list object held by the store, then stored
                        // back under the same key before saving.
                        oldPlaylist.add(videoId);

                        Utils.stPlaylists.put(playlistTitle, oldPlaylist);

                        Utils.saveSonosTubePlaylists(activity);

                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_added));
                    }
                }
            }
        });
    }
}
