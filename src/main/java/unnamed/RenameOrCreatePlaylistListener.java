/*
 * Handles one click for two different dialogs, chosen by code: code 0 applies a track choice to a
 * player, any other code commits a rename typed into an EditText. The four Object fields are cast
 * to different types in each branch, so the constructor caller must pass them in the order that
 * branch expects. The rename branch either sets a local file's custom name or renames a playlist,
 * saving through Library. It then hides the keyboard and dismisses the dialog, except when the new
 * playlist name is already taken.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.List;

public final class RenameOrCreatePlaylistListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for track selection, anything else for rename.
     */
    public final byte code;
    public final Object owner;
    public final Object source;
    public final Object item;
    public final Object holder;

    public RenameOrCreatePlaylistListener(Object owner, Object source, Object item, Object holder, byte code) {
        this.code = code;
        this.owner = owner;
        this.source = source;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.code) {
            case 0: {
                PlaylistMenuState menuState = (PlaylistMenuState) this.owner;
                PlayerHost playerHost = (PlayerHost) this.source;
                SampleTable trackGroup = (SampleTable) this.item;
                PlaylistSelection selection = (PlaylistSelection) this.holder;
                PlaybackEngine player = (PlaybackEngine) playerHost;
                // When the player reports command 29 unavailable nothing happens, not even
                // dismissing the dialog.
                if (player.isCommandAvailable(29)) {
                    // Override the selection with the chosen track and re-enable its track type.
                    TrackParameters parameters = (TrackParameters) player.getTrackParameters();
                    RequestBuilder2 builder = new RequestBuilder2(parameters);
                    // The override pins the chosen group to the single track index in the
                    // selection, and setTypeDisabled(..., false) ensures that track type is not
                    // left disabled by the earlier parameters.
                    builder.addOverride(new QueueItemBinding(trackGroup, ImmutableListFactory.of(selection.trackIndex)));
                    builder.setTypeDisabled(selection.group.mediaGroup.type, false);
                    player.setTrackParameters(builder.build());
                    String label = selection.label;
                    // Only menu kind 0 stores the label, in element 1 of the screen's track menu
                    // labels; other kinds just dismiss.
                    switch (menuState.kind) {
                        case 0:
                            ((String[]) menuState.screen.trackMenu.labels)[1] = label;
                            break;
                        default:
                            break;
                    }
                    menuState.dialogHolder.dialog.dismiss();
                }
                return;
            }
            default: {
                RenameDialog dialog = (RenameDialog) this.owner;
                EditText input = (EditText) this.source;
                LocalFile file = (LocalFile) this.item;
                View anchor = (View) this.holder;
                // A non-null fileKey marks the dialog as opened for a local file; otherwise it
                // edits a playlist.
                if (dialog.fileKey != null) {
                    // Renaming a local file
                    String name = input.getText().toString().trim();
                    if (file == null) {
                        dialog.activity.showToast(R.string.sonostube_local_file_gone);
                    } else if (!name.equals(file.getDisplayName()) && (!name.isEmpty() || file.customName != null)) {
                        MainActivity activity = dialog.activity;
                        String fileKey = dialog.fileKey;
                        FileRegistry registry = Library.fileRegistry;
                        // The labeled block lets a missing registry entry skip both the update and
                        // the save, while the toast and callback below still run.
                        update: {
                            // The registry is locked while the entry is read and written, the same
                            // lock used when entries are moved on a playlist rename.
                            synchronized (registry) {
                                LocalFile entry = registry.find(fileKey);
                                if (entry == null) {
                                    break update;
                                }
                                String trimmed = name.trim();
                                // An empty name or the original name clears the custom name
                                entry.customName = trimmed.isEmpty() || trimmed.equals(entry.originalName) ? null : trimmed;
                            }
                            Library.saveFileRegistry(activity);
                        }
                        dialog.activity.showToast(R.string.sonostube_renamed);
                        OnRenamedCallback onRenamed = dialog.onRenamed;
                        if (onRenamed != null) {
                            onRenamed.run();
                        }
                    } else {
                        dialog.activity.showToast(R.string.sonostube_no_change);
                    }
                    // "input_method" is the Context.INPUT_METHOD_SERVICE name; the keyboard is
                    // hidden using the anchor view's window token before the dialog is dismissed.
                    InputMethodManager inputMethodManager = (InputMethodManager) anchor.getContext()
                            .getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
                    }
                    dialog.dismissInternal(false, false);
                } else {
                    // Renaming a playlist
                    String name = input.getText().toString();
                    // The case-insensitive comparison means a change of letter case alone is
                    // reported as no change (result 0) and nothing is renamed.
                    if (name.equalsIgnoreCase(dialog.playlistName)) {
                        dialog.activity.runOnUiThread(new RenameResultTask(dialog, (byte) 0));
                    } else if (name.isEmpty()) {
                        dialog.activity.runOnUiThread(new RenameResultTask(dialog, (byte) 1));
                    } else {
                        PlaylistMap playlists = Library.playlists;
                        // A taken name posts result 2 and returns before the keyboard is hidden,
                        // leaving the dialog open for another try.
                        if (playlists.containsKey(name)) {
                            dialog.activity.runOnUiThread(new RenameResultTask(dialog, (byte) 2));
                            return;
                        }
                        // The new name is passed first, then the old one.
                        playlists.rename(name, dialog.playlistName);
                        // Keeps the current playlist name in step so it still refers to the
                        // renamed playlist.
                        if (dialog.playlistName.equals(PlaybackState.currentPlaylistName)) {
                            PlaybackState.currentPlaylistName = name;
                        }
                        MainActivity activity = dialog.activity;
                        String oldName = dialog.playlistName;
                        FileRegistry registry = Library.fileRegistry;
                        synchronized (registry) {
                            // Files registered under the old playlist name move to the new key;
                            // with no list there is nothing to move.
                            List list = (List) registry.entries.remove(oldName);
                            if (list != null) {
                                registry.entries.put(name, list);
                            }
                        }
                        Library.saveFileRegistry(activity);
                        // Result 3 reports success; the file registry is saved before it and the
                        // playlist map after it.
                        dialog.activity.runOnUiThread(new RenameResultTask(dialog, (byte) 3));
                        Library.savePlaylists(dialog.activity);
                        Bundle bundle = new Bundle();
                        bundle.putString("Playlist_Name", name);
                        // Logs the new name under "Playlist_Name" for the rename_playlist event.
                        dialog.getAnalytics().logEvent(bundle, "rename_playlist");
                        PlaylistPanel playlistPanel = dialog.playlistPanel;
                        if (playlistPanel != null) {
                            // Refreshes the panel, when one is attached, so it shows the new name.
                            playlistPanel.refresh();
                        }
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager) anchor.getContext()
                            .getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
                    }
                    dialog.dismissInternal(false, false);
                }
                return;
            }
        }
    }
}
