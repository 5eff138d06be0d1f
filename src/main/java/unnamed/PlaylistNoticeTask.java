/*
 * Shows one playlist notice on the host's activity, chosen by kind: kinds 0 and 1 and any kind
 * outside 0 to 5 open a non-cancelable dialog with a close button, and kinds 2 to 5 show a short
 * message. Each dialog gets its own TaskDispatcher as dismiss listener.
 */
package unnamed;

import frontier.sonostube.R;

public final class PlaylistNoticeTask implements Runnable {
	public final byte kind;

	public final PlaylistHost host;

	public PlaylistNoticeTask(PlaylistHost host, byte kind) {
		super();
		this.kind = kind;
		this.host = host;
	}

	@Override
	public final void run() {
		byte kind = this.kind;

		// Starts as the added message; only kind 2 reads it, switching to created when host.isNew
		// is false.
		int message = R.string.sonostube_added;

		PlaylistHost host = this.host;

		switch (kind) {
			case 0 :
			MaterialDialogBuilder emptyNameDialog = new MaterialDialogBuilder(host.activity);

			emptyNameDialog.setTitleFromAppName();

			emptyNameDialog.setContent(R.string.sonostube_empty_playlist_name);

			emptyNameDialog.setPositiveText(R.string.sonostube_close);

			emptyNameDialog.cancelable = false;

			emptyNameDialog.canceledOnTouchOutside = false;

			emptyNameDialog.dismissOnAction = false;

			emptyNameDialog.dismissListener = new TaskDispatcher((byte) 20);

			emptyNameDialog.showDialog();

			return;

			case 1 :
			MaterialDialogBuilder existsDialog = new MaterialDialogBuilder(host.activity);

			existsDialog.setTitleFromAppName();

			existsDialog.setContent(R.string.sonostube_already_existed);

			existsDialog.setPositiveText(R.string.sonostube_close);

			existsDialog.cancelable = false;

			existsDialog.canceledOnTouchOutside = false;

			existsDialog.dismissOnAction = false;

			existsDialog.dismissListener = new TaskDispatcher((byte) 18);

			existsDialog.showDialog();

			return;

			case 2 :

			if (host.isNew) {

			} else {
				message = R.string.sonostube_created;
			}

			host.activity.showMessage(message);

			return;

			case 3 :
			// Kinds 3 and 5 show the same created message.
			host.activity.showMessage(R.string.sonostube_created);

			return;

			case 4 :
			host.activity.showMessage(R.string.sonostube_added);

			return;

			case 5 :
			host.activity.showMessage(R.string.sonostube_created);

			return;

			default :
			// Unlike kinds 0 and 1, this dialog leaves canceledOnTouchOutside and dismissOnAction
			// at the builder's defaults.
			MaterialDialogBuilder notKeptDialog = new MaterialDialogBuilder(host.activity);

			notKeptDialog.setTitleFromAppName();

			notKeptDialog.setContent(R.string.sonostube_local_not_kept);

			notKeptDialog.setPositiveText(R.string.sonostube_close);

			notKeptDialog.cancelable = false;

			notKeptDialog.dismissListener = new TaskDispatcher((byte) 19);

			notKeptDialog.showDialog();

			return;
		}
	}
}
