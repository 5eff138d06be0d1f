/*
 * A dialog that asks for a name and adds an entry to Utils.stPlaylists, a map from name to a list
 * of video ids. On OK, an empty name or a name already in the map opens an error dialog. Otherwise
 * the new list comes from playlistVideos if it was given, else from the single videoId, else it
 * starts empty. The map is then written with Utils.saveSonosTubePlaylists and the optional adapter
 * is refreshed. Both buttons hide the keyboard and dismiss. The adapter lives only in a field, so
 * after a recreation it is null.
 */
package frontier.sonostube.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.R;
import frontier.sonostube.SonosTubePlaylist.SonosTubePlaylistAdapter;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateFragment extends BaseDialogFragment {
    private String videoId;
    private List <String> playlistVideos;
    private SonosTubePlaylistAdapter stPlaylistListAdapter;

    /**
     * putStringArrayList needs an ArrayList, so the list is copied into one. A null list is left
     * out, and getStringArrayList later returns null for it.
     */
    public static CreateFragment newInstance(SonosTubePlaylistAdapter stPlaylistListAdapter, List <String> playlistVideos, String videoId) {
        CreateFragment fragment = new CreateFragment(stPlaylistListAdapter, playlistVideos, videoId);
        Bundle args = new Bundle();
        args.putString("videoId", videoId);
        if (playlistVideos != null) args.putStringArrayList("playlistVideos", new ArrayList<>(playlistVideos));
        fragment.setArguments(args);
        return fragment;
    }

    public CreateFragment() {
    }

    private CreateFragment(SonosTubePlaylistAdapter stPlaylistListAdapter, List <String> playlistVideos, String videoId) {
        this.stPlaylistListAdapter = stPlaylistListAdapter;
        this.playlistVideos = playlistVideos;
        this.videoId = videoId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments win over the constructor fields, so playlistVideos becomes the bundled
        // copy, or null when none was put in.
        if (args != null) {
            videoId = args.getString("videoId");
            playlistVideos = args.getStringArrayList("playlistVideos");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_create, container, false);

        TextView tvTitle = view.findViewById(R.id.create_title);
        tvTitle.setTypeface(Utils.boldPanton);

        EditText etName = view.findViewById(R.id.create_name);
        etName.setTypeface(Utils.regularPanton);

        Button btnOK = view.findViewById(R.id.create_ok);
        btnOK.setTypeface(Utils.semiBoldPanton);
        Button btnCancel = view.findViewById(R.id.create_cancel);
        btnCancel.setTypeface(Utils.semiBoldPanton);

        btnOK.setOnClickListener((View v) -> {
            String name = etName.getText().toString();
            // Only an exactly empty string is rejected. A name of spaces passes, and names are not
            // trimmed, so "Mix" and "Mix " become separate keys.
            if (name.equals("")) {
                // In dark mode the dialog has a white title on black with gray text
                // rgb(155,155,155). In light mode it is black on white with rgb(100,100,100).
                final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                // The click already runs on the UI thread, so runOnUiThread runs this block right
                // away.
                activity.runOnUiThread(() -> {
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonostube_empty_playlist_name)
                            .negativeText(R.string.sonostube_close)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((MaterialDialog dialog, DialogAction which) -> {
                                // With autoDismiss(false) and cancelable(false), this close button
                                // is the only way to close the message.
                                dialog.dismiss();
                            })
                            .negativeColorRes(R.color.red)
                            .show();
                });
            } else {
                // containsKey makes the duplicate check exact and case-sensitive, so "mix" can sit
                // beside "Mix".
                if (Utils.stPlaylists.containsKey(name)) {
                    final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> {
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_already_existed)
                                .negativeText(R.string.sonostube_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((MaterialDialog dialog, DialogAction which) -> {
                                    dialog.dismiss();
                                })
                                .negativeColorRes(R.color.red)
                                .show();
                    });
                } else {
                    // playlistVideos wins over videoId. A non-null but empty list still takes this
                    // branch, which stores an empty playlist and shows the "created" toast.
                    if (playlistVideos != null) {
                        // The copy of the caller's list that the arguments hold is put in as it is.
                        Utils.stPlaylists.put(name, playlistVideos);
                        activity.runOnUiThread(() -> {
                            activity.showToast(R.string.sonostube_created);
                        });
                    } else if (videoId != null) {
                        // singletonList is immutable. Wrapping it in a new ArrayList stores a list
                        // that can be changed later.
                        Utils.stPlaylists.put(name, new ArrayList<>(Collections.singletonList(videoId)));
                        activity.runOnUiThread(() -> {
                            // The "added" toast differs from "created" because the new list
                            // already holds the video.
                            activity.showToast(R.string.sonostube_added);
                        });
                    } else {
                        Utils.stPlaylists.put(name, new ArrayList<>());
                        activity.runOnUiThread(() -> {
                            activity.showToast(R.string.sonostube_created);
                        });
                    }

                    // The map is saved only after a successful creation. An empty or duplicate
                    // name writes nothing.
                    Utils.saveSonosTubePlaylists(activity);

                    // The adapter is null when the caller passed none or when the fragment was
                    // recreated. In that case no list is refreshed.
                    if (stPlaylistListAdapter != null) {
                        stPlaylistListAdapter.updateData();
                    }
                }
            }

            // The dialog view's window token is used so the keyboard opened for etName is closed.
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Every branch reaches this line, so the create dialog closes even after an error
            // message has been shown.
            dismiss();
        });

        btnCancel.setOnClickListener((View v) -> {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            dismiss();
        });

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
}
