/*
 * sortType picks the job for the LibraryFragment: 0 restores the scroll position from
 * AppGlobals.heightRange, while 1, 2 and any other value show a confirmation dialog about sorting
 * playlists, subscriptions or favorite playlists. The dialogs differ only in message, in the
 * SortConfirmListener kind used for OK, and in the cancel handler. Each dialog is built
 * non-cancelable and ignores outside touches, so it closes through one of its two buttons.
 */
package unnamed;

import androidx.core.widget.NestedScrollView;

import frontier.sonostube.R;

public final class SortDialogRunnable implements Runnable {

    public final byte sortType;
    public final LibraryFragment host;

    public SortDialogRunnable(LibraryFragment fragment, byte b) {
        this.sortType = b;
        this.host = fragment;
    }

    @Override
    public final void run() {
        byte b = this.sortType;
        LibraryFragment fragment = this.host;
        switch (b) {
            case 0: {
                NestedScrollView scrollView = fragment.scrollView;
                int[] position = AppGlobals.heightRange;
                // heightRange holds the x offset at index 0 and the y offset at index 1, in the
                // order scrollTo takes them.
                scrollView.scrollTo(position[0], position[1]);
                return;
            }
            case 1: {
                MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(fragment.context);
                materialDialogBuilder.setTitleFromAppName();
                materialDialogBuilder.setContent(R.string.sonostube_sort_sonostube_playlists);
                materialDialogBuilder.useSonostubeFont = false;
                materialDialogBuilder.isCancelable = false;
                materialDialogBuilder.cancelOnTouchOutside = false;
                // The OK text goes on the negative button and cancel on the positive one, so
                // negativeCallback is the handler that confirms the sort.
                materialDialogBuilder.setNegativeText(R.string.sonostube_OK);
                // Listener kind 0 is used for playlists, 2 for subscriptions and 1 for favorites,
                // so the kind doesn't match sortType.
                materialDialogBuilder.negativeCallback = new SortConfirmListener(fragment, (byte) 0);
                materialDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                // Cancel is handled by DiagnosticsSupplier kind 28 here, kind 29 in the favorites
                // dialog, and a Platform of kind 0 in the subscriptions dialog.
                DiagnosticsSupplier supplier = new DiagnosticsSupplier((byte) 28);
                materialDialogBuilder.positiveCallback = supplier;
                materialDialogBuilder.showDialog();
                return;
            }
            case 2: {
                MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(fragment.context);
                materialDialogBuilder.setTitleFromAppName();
                materialDialogBuilder.setContent(R.string.sonostube_sort_sonostube_subscriptions);
                materialDialogBuilder.useSonostubeFont = false;
                materialDialogBuilder.isCancelable = false;
                materialDialogBuilder.cancelOnTouchOutside = false;
                materialDialogBuilder.setNegativeText(R.string.sonostube_OK);
                materialDialogBuilder.negativeCallback = new SortConfirmListener(fragment, (byte) 2);
                materialDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                Platform platform = new Platform((byte) 0);
                materialDialogBuilder.positiveCallback = platform;
                materialDialogBuilder.showDialog();
                return;
            }
            default: {
                MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(fragment.context);
                materialDialogBuilder.setTitleFromAppName();
                materialDialogBuilder.setContent(R.string.sonostube_sort_favorite_playlists);
                materialDialogBuilder.useSonostubeFont = false;
                materialDialogBuilder.isCancelable = false;
                materialDialogBuilder.cancelOnTouchOutside = false;
                materialDialogBuilder.setNegativeText(R.string.sonostube_OK);
                materialDialogBuilder.negativeCallback = new SortConfirmListener(fragment, (byte) 1);
                materialDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                DiagnosticsSupplier supplier = new DiagnosticsSupplier((byte) 29);
                materialDialogBuilder.positiveCallback = supplier;
                materialDialogBuilder.showDialog();
                return;
            }
        }
    }
}
