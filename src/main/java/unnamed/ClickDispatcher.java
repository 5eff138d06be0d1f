/*
 * Routes clicks from many screens through one listener: the kind byte picks a branch, and target
 * and arg are cast to the types that branch expects, so a mismatched pair throws
 * ClassCastException on click. Many branches change shared state in AppData2 (queue and list edit
 * flags, the queue list1, preferences) and then ask the owning controller, adapter or dialog to
 * redraw. View work is posted with runOnUiThread, while playback changes go through the activity's
 * playbackNotifier.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Media.HiddenButton;
import frontier.sonostube.R;

import java.util.ArrayList;
import androidx.recyclerview.widget.RecyclerView;

public final class ClickDispatcher implements View.OnClickListener
{
	/**
	 * Selects the branch in onClick; values 0 to 12 have their own cases, and any other value
	 * reaches the delete confirmation in default.
	 */
	public final byte kind;

	/**
	 * Object the branch acts on, such as a dialog, adapter or controller; its required type
	 * depends on kind.
	 */
	public final Object target;

	/**
	 * Second input for the branch, such as a view, view holder, button, callback, id or string;
	 * kind 3 accepts null.
	 */
	public final Object arg;

	public ClickDispatcher( final Object t, final Object a, final byte v )
	{
		this.kind = v;
		this.target = t;
		this.arg = a;
	}

	@Override
	public final void onClick ( final View v )
	{
		switch ( this.kind )
		{
			case 0:
			{
				final BaseDialog inputDialog = (InputDialog) this.target;
				final View view = (View) this.arg;
				// Hides the keyboard through the arg view's window token before the dialog
				// finishes; the null check covers getSystemService returning null.
				final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if ( imm != null )
				{
					imm.hideSoftInputFromWindow(view.getWindowToken(),0);
				}
				inputDialog.finish(false,false);
				return;
			}
			case 1:
			{
				final PlaybackController playbackController = (PlaybackController) this.target;
				final QueueHeaderHolder header = (QueueHeaderHolder) this.arg;
				// Flips the global queue edit mode and swaps the header to match: a check icon and
				// Apply while editing, the edit icon and label otherwise; reload redraws the queue
				// in the new mode.
				if ( AppData2.isEditingQueue )
				{
					AppData2.isEditingQueue = false;
					header.editIcon.setImageResource(R.drawable.ic_pl_edit);
					header.editLabel.setText(R.string.sonostube_edit_queue);
				}
				else
				{
					AppData2.isEditingQueue = true;
					header.editIcon.setImageResource(R.drawable.ic_pl_check);
					header.editLabel.setText(R.string.sonostube_apply);
				}
				playbackController.reload();
				return;
			}
			case 2:
			{
				final PlaybackController playbackController = (PlaybackController) this.target;
				final int pos = ( (AddFilesViewHolder) this.arg ).getAdapterPosition();
				// Adapter position is one ahead of the list1 index, so position 0 maps to no
				// entry; for example, position 3 deletes list1 item 2.
				final int index = pos - 1;
				if ( index >= 0
						&& index < AppData2.list1.size()
						&& AppData2.getActiveStream() != null  )
				{
					// Deleting the playing item first hands playback on: the last entry wraps to
					// item 0, any other moves to list1.get(pos), i.e. index + 1. With four items
					// and the active one at index 3, item 0 gets priority 0; with the active one
					// at index 1, item 2 gets priority 1. A one-item queue skips this.
					if ( index == QueueUtil.indexOfActive(AppData2.getActiveStream()) && AppData2.list1.size() > 1  )
					{
						VideoItem dialogContent;
						if ( index == AppData2.list1.size() - 1 )
						{
							dialogContent = (VideoItem) AppData2.list1.get(0);
							dialogContent.priority = 0;
							playbackController.activity.playbackNotifier.execute(new DispatchRunnable(playbackController,dialogContent,(byte) 2));
						}
						else
						{
							dialogContent = (VideoItem) AppData2.list1.get(pos);
							dialogContent.priority = index;
							playbackController.activity.playbackNotifier.execute(new DispatchRunnable(playbackController,dialogContent,(byte) 3));
						}
					}
					// runOnUiThread runs the task at once when called from a click on the UI
					// thread, so the emptiness check below sees list1 after it has run.
					playbackController.activity.runOnUiThread(new GroupListAdapter1(playbackController,index,(byte) 2));
					if ( AppData2.list1.isEmpty() )
					{
						playbackController.activity.playbackNotifier.stop();
					}
					playbackController.activity.showResourceToast(R.string.sonostube_deleted);
				}
				return;
			}
			case 3:
			{
				final Runnable deviceListAdapter = (Runnable) this.arg;
				((Dialog) this.target).dismiss();
				if ( deviceListAdapter != null )
				{
					deviceListAdapter.run();
				}
				return;
			}
			case 4:
			{
				final PlaylistDialog playlistDialog = (PlaylistDialog) this.target;
				final ImageView favoriteButton = (ImageButton) this.arg;
				// Same list edit toggle as kinds 7 and 12; here the playlist dialog's list, header
				// and footer are each refreshed.
				if ( AppData2.isEditingList )
				{
					AppData2.isEditingList = false;
					favoriteButton.setImageResource(R.drawable.ic_pl_edit_list);
				}
				else
				{
					AppData2.isEditingList = true;
					favoriteButton.setImageResource(R.drawable.ic_pl_check);
				}
				playlistDialog.downloadView.refresh();
				playlistDialog.downloadHeader.refresh();
				playlistDialog.downloadFooter.refresh();
				return;
			}
			case 5:
			{
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.target;
				final LoadCallback loadCallback = (LoadCallback) this.arg;
				// Popup theme follows the player: dark when FULL_PLAYER_FLAG is set, light
				// otherwise.
				final int themeId = AppData2.FULL_PLAYER_FLAG == true ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light;
				final SonosDiscovery popupMenu = new SonosDiscovery(new ContextThemeWrapper(playlistAdapter.context, themeId), loadCallback.anchorView);
				final PopupHelper popupHelper = (PopupHelper) popupMenu.popupHelper;
				final MenuBuilder1 menu = (MenuBuilder1) popupMenu.headers;
				// Entries are added only for actions that apply, ids 1, 2 and 3 in that order:
				// visible queue button, visible playlist button, present rename task; with none,
				// the menu opens empty.
				if ( ( (HiddenButton) loadCallback.queueButton ).visible )
				{
					final MenuItem item = menu.add(0,1,0,R.string.sonostube_playback_queue);
					final Drawable drawable = playlistAdapter.getDrawable(R.drawable.ic_pl_queue);
					( (MenuEntry) item ).setIcon(drawable);
				}
				if ( ( (HiddenButton) loadCallback.playlistButton ).visible )
				{
					final MenuItem item = menu.add(0,2,1,R.string.sonostube_add_playlist);
					final Drawable drawable = playlistAdapter.getDrawable(R.drawable.ic_pl_save);
					( (MenuEntry) item ).setIcon(drawable);
				}
				final RenameTask renameTask = loadCallback.renameTask;
				if ( renameTask != null )
				{
					final MenuItem item = menu.add(0,3,2,R.string.sonostube_rename);
					final Drawable drawable = playlistAdapter.getDrawable(R.drawable.ic_pl_rename);
					( (MenuEntry) item ).setIcon(drawable);
				}
				popupHelper.forceShowIcon = true;
				final MenuPopupView popup = popupHelper.popup;
				if ( popup != null )
				{
					popup.setForceShowIcon(true);
				}
				popupMenu.styles = new CodecInitTask(loadCallback,renameTask,(byte) 7);
				// A popup already showing is left alone; otherwise showing needs an anchor, and
				// without one an illegal state is raised.
				if ( ! popupHelper.isShowing() )
				{
					if ( popupHelper.anchor != null )
					{
						popupHelper.show(0,0,false,false);
					}
					else
					{
						Errors.illegalState("MenuPopupHelper cannot be used without an anchor");
					}
				}
				return;
			}
			case 6:
			{
				final MediaListAdapter adapter = (MediaListAdapter) this.target;
				final String type = ((String) this.arg);
				final MainActivity activity1 = adapter.activity;
				final MediaLoader playerController = activity1.playerController;
				// Type is applied only when a player controller exists, but the refresh is posted
				// either way.
				if ( playerController != null )
				{
					playerController.setType(type);
				}
				activity1.runOnUiThread(new MediaListRefresh(adapter,(byte) 0));
				return;
			}
			case 7:
			{
				final PlayerController playerController = (PlayerController) this.target;
				final ImageView favoriteButton = (ImageButton) this.arg;
				if ( AppData2.isEditingList )
				{
					AppData2.isEditingList = false;
					favoriteButton.setImageResource(R.drawable.ic_pl_edit_list);
				}
				else
				{
					AppData2.isEditingList = true;
					favoriteButton.setImageResource(R.drawable.ic_pl_check);
				}
				playerController.queueAdapter.refreshQueue();
				return;
			}
			case 8:
				( (VideoAdapter) this.target ).select( ( (VideoItem) this.arg ) );
				return;
			case 9:
			{
				final EditDialog editDialog = (EditDialog) this.target;
				final RatingBar ratingBar = (RatingBar) this.arg;
				// Review flag is saved under the review key suffixed with AppData2.label; apply
				// writes asynchronously, so the click does not block.
				AppData2.SHOULD_DELETE_ON_EXIT = true;
				final SharedPreferences applicationPrefs = AppData2.sharedPrefs;
				( ( applicationPrefs.edit()
					.putBoolean(editDialog.activity.getString(R.string.key_review) + AppData2.label,AppData2.SHOULD_DELETE_ON_EXIT)) )
					.apply();
				final float ratingValue = ratingBar.getRating();
				editDialog.activity.runOnUiThread( new RatingUpdater(editDialog,ratingValue,(byte) 1) );
				editDialog.finish(false,false);
				return;
			}
			case 10:
			{
				final BaseDialog inputDialog = (TextInputDialog) this.target;
				final View view2 = (View) this.arg;
				final InputMethodManager imm1 = (InputMethodManager) view2.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if ( imm1 != null )
				{
					imm1.hideSoftInputFromWindow(view2.getWindowToken(),0);
				}
				inputDialog.finish(false,false);
				return;
			}
			case 11:
			{
				final VideoAdapter videoAdapter = (VideoAdapter) this.target;
				// id is an Integer, so remove resolves to ArrayList.remove(Object) and drops that
				// value, not the element at that index; each click toggles the id in or out.
				final Integer id = (Integer) this.arg;
				final ArrayList selectedIds = (ArrayList) videoAdapter.selectedIds;
				if ( selectedIds.contains(id) )
				{
					selectedIds.remove(id);
				}
				else
				{
					selectedIds.add(id);
				}
				( (MainActivity) videoAdapter.context ).runOnUiThread(new TaskDispatcher2(videoAdapter,(byte) 22));
				return;
			}
			case 12:
			{
				final AlbumDialog albumDialog = (AlbumDialog) this.target;
				final ImageView favoriteButton = (ImageButton) this.arg;
				if ( AppData2.isEditingList )
				{
					AppData2.isEditingList = false;
					favoriteButton.setImageResource(R.drawable.ic_pl_edit_list);
				}
				else
				{
					AppData2.isEditingList = true;
					favoriteButton.setImageResource(R.drawable.ic_pl_check);
				}
				albumDialog.historyAdapter.reload();
				return;
			}
			default:
			{
				final PlaybackController playbackController = (PlaybackController) this.target;
				final RecyclerView.ViewHolder holder = (AddFilesViewHolder) this.arg;
				final Context context = playbackController.activity;
				final ArrayList items = (ArrayList) playbackController.items;
				final int position = holder.getAdapterPosition();
				// -1 is RecyclerView.NO_POSITION, returned for a holder no longer bound, so such a
				// click shows nothing.
				if ( position != -1 && position < items.size() )
				{
					// Confirmation message is the delete string, then the item title in quotes and
					// a question mark; the dialog ignores back and outside touches, autoDismiss is
					// off, OK passes the position to IndexedCallback kind 1.
					final MessageDialog dialog = new MessageDialog(context);
					dialog.applyDefaults();
					dialog.message = StringUtil.concat(new StringBuilder().append(context.getString(R.string.sonostube_delete)).append(" \""),
							((VideoItem) items.get(position)).title, "\"?");
					dialog.cancelable = false;
					dialog.cancelOnTouchOutside = false;
					dialog.autoDismiss = false;
					dialog.setPositiveText(R.string.sonostube_OK);
					dialog.onPositive = new IndexedCallback(playbackController,position,(byte) 1);
					dialog.setNegativeText(R.string.sonostube_cancel);
					dialog.onNegative = new SimpleCallback((byte) 13);
					dialog.show();
				}
				return;
			}
		}
	}
}
