/*
 * Shows an edit box filled with the current playlist name. On OK it checks the new name, renames
 * the entry in Utils.stPlaylists, writes the playlists file and refreshes the list adapter when
 * there is one. The adapter and the old name arrive through newInstance. The name is also kept in
 * the arguments, because a fragment the system recreates goes through the public empty constructor
 * and has only its arguments. OK and Cancel both end in close, which hides the soft keyboard
 * before dismissing.
 */
package frontier.sonostube.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import frontier.sonostube.R;
import frontier.sonostube.SonosTubePlaylist.SonosTubePlaylistAdapter;
import frontier.sonostube.Utils;

/**
 * Dialog that renames a playlist of Utils.stPlaylists, in the create dialog's layout. The new
 * name goes back to the target fragment's onActivityResult as the "Playlist_Name" extra. An
 * empty, unchanged or taken name leaves the dialog open.
 */
public class RenameFragment extends BaseDialogFragment {
    /**
     * Null after the system recreates the fragment, since only the empty constructor runs then;
     * the refresh step checks for this.
     */
    private SonosTubePlaylistAdapter stPlaylistListAdapter;
    private String playlistName;

    public static RenameFragment newInstance(SonosTubePlaylistAdapter stPlaylistListAdapter, String playlistName) {
        RenameFragment fragment = new RenameFragment(stPlaylistListAdapter, playlistName);
        Bundle args = new Bundle();
        args.putString("playlistName", playlistName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used by the fragment framework when it recreates the dialog; it leaves both fields unset.
     */
    public RenameFragment() {
    }

    private RenameFragment(SonosTubePlaylistAdapter stPlaylistListAdapter, String playlistName) {
        this.stPlaylistListAdapter = stPlaylistListAdapter;
        this.playlistName = playlistName;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Reads the name back from the arguments so a recreated dialog still knows which playlist
        // it renames.
        if (getArguments() != null) playlistName = getArguments().getString("playlistName");
        final View view = inflater.inflate(R.layout.fragment_create, container, false);

        TextView tvTitle = view.findViewById(R.id.create_title);
        tvTitle.setTypeface(Utils.boldPanton);
        tvTitle.setText(R.string.sonostube_rename);

        EditText etName = view.findViewById(R.id.create_name);
        etName.setTypeface(Utils.regularPanton);
        etName.setText(playlistName);

        Button btnOK = view.findViewById(R.id.create_ok);
        btnOK.setTypeface(Utils.semiBoldPanton);
        Button btnCancel = view.findViewById(R.id.create_cancel);
        btnCancel.setTypeface(Utils.semiBoldPanton);

        btnOK.setOnClickListener((View v) -> {
            String name = etName.getText().toString();
            // Names are compared exactly as typed, without trimming, so "Mix " and "Mix" count as
            // different names.
            if (name.equals("")) {
                activity.showToast(R.string.sonostube_empty_playlist_name);
            } else if (name.equals(playlistName)) {
                activity.showToast(R.string.sonostube_no_change);
            } else if (Utils.stPlaylists.containsKey(name)) {
                activity.showToast(R.string.sonostube_already_existed);
            } else if (Utils.stPlaylists.rename(playlistName, name)) {
                // The detail list keeps paging the playlist under its new name.
                if (playlistName.equals(Utils.detailPlaylistName)) Utils.detailPlaylistName = name;
                // Reached only when rename succeeded, so the saved file holds the new key. A
                // rename that returns false leaves the dialog open with no toast.
                Utils.saveSonosTubePlaylists(activity);
                if (stPlaylistListAdapter != null) stPlaylistListAdapter.updateData();
                activity.showToast(R.string.sonostube_renamed);

                // With no target fragment nothing is reported back, though the rename is already
                // saved.
                Fragment target = getTargetFragment();
                if (target != null)
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("Playlist_Name", name));
                close(view);
            }
        });

        btnCancel.setOnClickListener((View v) -> close(view));

        return view;
    }

    /**
     * Hides the keyboard using the dialog view's window token, then dismisses the dialog.
     */
    private void close(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        dismiss();
    }
}
