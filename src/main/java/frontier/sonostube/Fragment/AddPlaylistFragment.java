/*
 * A dialog that lists rows from an AddPlaylistAdapter, which is built from the hosting activity
 * and a video id. newInstance keeps the id in a field and in the fragment arguments. onCreate
 * takes it back from the arguments and builds the adapter and layout manager, and onCreateView
 * attaches both to the inflated list. show adds the fragment through its own transaction, which
 * tolerates a saved state.
 */
package frontier.sonostube.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.AddPlaylist.AddPlaylistAdapter;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public class AddPlaylistFragment extends BaseDialogFragment {
    private String videoId;
    private AddPlaylistAdapter addPlaylistAdapter = null;
    private LinearLayoutManager playlistListLayoutManager = null;

    /**
     * The id goes into the arguments so that it is still there after the system recreates the
     * fragment through the public no-argument constructor, which sets nothing.
     */
    public static AddPlaylistFragment newInstance(String videoId) {
        AddPlaylistFragment fragment = new AddPlaylistFragment(videoId);
        Bundle args = new Bundle();
        args.putString("videoId", videoId);
        fragment.setArguments(args);
        return fragment;
    }

    public AddPlaylistFragment() {
    }

    private AddPlaylistFragment(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // When there are arguments, their value replaces the field set by the private constructor.
        // Without arguments, the field keeps whatever the constructor gave it.
        if (args != null) {
            videoId = args.getString("videoId");
        }

        // Both objects are made once per onCreate, so a rebuilt view reuses the same adapter and
        // layout manager.
        playlistListLayoutManager = new LinearLayoutManager(getContext());
        addPlaylistAdapter = new AddPlaylistAdapter(activity, videoId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_playlist, container, false);

        TextView title = view.findViewById(R.id.add_playlist_title);
        title.setTypeface(Utils.boldPanton);

        RecyclerView playlistList = view.findViewById(R.id.playlist_list);
        playlistList.setHasFixedSize(false);
        playlistList.setLayoutManager(playlistListLayoutManager);
        playlistList.setAdapter(addPlaylistAdapter);
        playlistList.clearOnScrollListeners();

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // addToBackStack(null) lets the back button pop the dialog. commitAllowingStateLoss
            // lets show work even after the host has saved its state.
            transaction.add(this, tag).addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ignore) {
        }
    }
}
