/*
 * RecyclerView adapter that serves one of three lists, chosen once by kind. Two are favorite
 * playlists and channel subscriptions, read from DialogState maps addressed by index; the third is
 * the quality options in AppGlobals.qualityOptions. In the map-backed lists, each key maps to a
 * two-element list of name and thumbnail URL. onCreateViewHolder inflates the layout for the kind
 * and onBindViewHolder fills it. Swipes open a confirmation dialog, and drags reorder the shared
 * map before notifying the view. Every method reads the global lists directly on each call.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.List;
import androidx.recyclerview.widget.RecyclerView;

public final class MediaListAdapter extends RecyclerAdapter implements ActionRunner {
    /**
     * 0 means favorites, 1 means quality options, and any other value means subscriptions. Swipe,
     * move, line refresh and refreshOnUiThread have no case for 1, so they treat it as
     * subscriptions.
     */
    public final byte kind;
    public final MainActivity activity;

    public MediaListAdapter(MainActivity mainActivity, byte b) {
        this.kind = b;
        this.activity = mainActivity;
    }

    @Override // unnamed.ActionRunner
    public final void refreshItemLines() {
        byte b = this.kind;
        AdapterObservable adapterObservable = this.observable;
        switch (b) {
            case 0:
                // Marks every row from 0 to the current list size as changed with the payload
                // "line". onBindViewHolder hides the separator only on the last row, so rows need
                // rebinding when the list length changes.
                adapterObservable.notifyItemRangeChanged(0, DialogState.favorites.size(), "line");
                return;
            default:
                adapterObservable.notifyItemRangeChanged(0, DialogState.subscriptions.size(), "line");
                return;
        }
    }

    @Override // unnamed.ActionRunner
    public final void onItemSwiped(int i) {
        byte b = this.kind;
        MainActivity mainActivity = this.activity;
        switch (b) {
            case 0:
                PermissionHelper favorites = DialogState.favorites;
                // The swipe is acted on only when i is in range, the key at i is not null and its
                // value has exactly two entries; otherwise the method returns without showing
                // anything.
                if (favorites.size() > i) {
                    String key = (String) favorites.keyAt(i);
                    if (key != null) {
                        List list = (List) favorites.get(key);
                        if (list != null && list.size() == 2) {
                            String title = (String) list.get(0);
                            MaterialDialogBuilder dialogBuilder = new MaterialDialogBuilder(mainActivity);
                            dialogBuilder.setTitleFromAppName();
                            // The message is the sonostube_delete string, a space, then the title
                            // in double quotes followed by a question mark.
                            dialogBuilder.message = mainActivity.getString(R.string.sonostube_delete) + " \"" + title + "\"?";
                            dialogBuilder.cancelable = false;
                            dialogBuilder.cancelOnTouchOutside = false;
                            dialogBuilder.autoDismiss = false;
                            // The OK label goes on the negative button, whose
                            // DeleteConfirmListener receives this adapter and the key. The cancel
                            // label goes on the positive button, which gets a ChunkWriter2 for
                            // this adapter.
                            dialogBuilder.setNegativeText(R.string.sonostube_OK);
                            dialogBuilder.negativeCallback = new DeleteConfirmListener(this, key, (byte) 1);
                            dialogBuilder.setPositiveText(R.string.sonostube_cancel);
                            dialogBuilder.positiveCallback = new ChunkWriter2(this, (byte) 24);
                            dialogBuilder.showDialog();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // Mirror of the favorites branch for subscriptions, using the unsubscribe text and
                // an UnsubscribeConfirmListener that carries the subscription key.
                PermissionHelper subscriptions = DialogState.subscriptions;
                if (subscriptions.size() > i) {
                    String subscriptionKey = (String) subscriptions.keyAt(i);
                    if (subscriptionKey != null) {
                        List subscriptionList = (List) subscriptions.get(subscriptionKey);
                        if (subscriptionList != null && subscriptionList.size() == 2) {
                            String channelName = (String) subscriptionList.get(0);
                            MaterialDialogBuilder unsubscribeDialogBuilder = new MaterialDialogBuilder(mainActivity);
                            unsubscribeDialogBuilder.setTitleFromAppName();
                            unsubscribeDialogBuilder.message = mainActivity.getString(R.string.sonostube_unsubscribe) + " \"" + channelName + "\"?";
                            unsubscribeDialogBuilder.cancelable = false;
                            unsubscribeDialogBuilder.cancelOnTouchOutside = false;
                            unsubscribeDialogBuilder.autoDismiss = false;
                            unsubscribeDialogBuilder.setNegativeText(R.string.sonostube_OK);
                            unsubscribeDialogBuilder.negativeCallback = new UnsubscribeConfirmListener(this, subscriptionKey, (byte) 1);
                            unsubscribeDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                            unsubscribeDialogBuilder.positiveCallback = new TaggedCallback(this, (byte) 15);
                            unsubscribeDialogBuilder.showDialog();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override // unnamed.ActionRunner
    public final void onItemMoved(int fromPosition, int toPosition) {
        byte b = this.kind;
        MainActivity mainActivity = this.activity;
        switch (b) {
            case 0:
                // Equal positions are ignored, and both positions must lie inside the list, or
                // nothing moves.
                if (fromPosition == toPosition) {
                    return;
                }
                PermissionHelper favorites = DialogState.favorites;
                if (favorites.size() > fromPosition && favorites.size() > toPosition) {
                    // The map is reordered and DialogState.refreshRemote is called with the
                    // activity before notifyItemMoved. The data therefore already matches when the
                    // RecyclerView is told about the move.
                    favorites.move(fromPosition, toPosition);
                    DialogState.refreshRemote(mainActivity);
                    notifyItemMoved(fromPosition, toPosition);
                    return;
                }
                return;
            default:
                if (fromPosition == toPosition) {
                    return;
                }
                PermissionHelper subscriptions = DialogState.subscriptions;
                if (subscriptions.size() > fromPosition && subscriptions.size() > toPosition) {
                    // Same order of steps for subscriptions, with DialogState.reloadSubscriptions
                    // in place of refreshRemote.
                    subscriptions.move(fromPosition, toPosition);
                    DialogState.reloadSubscriptions(mainActivity);
                    notifyItemMoved(fromPosition, toPosition);
                    return;
                }
                return;
        }
    }

    @Override // unnamed.RecyclerAdapter
    public final int getItemCount() {
        switch (kind) {
            case 0:
                return DialogState.favorites.size();
            case 1:
                return AppGlobals.qualityOptions.size();
            default:
                return DialogState.subscriptions.size();
        }
    }

    @Override // unnamed.RecyclerAdapter
    public final int getItemViewType(int i) {
        // Quality options always use view type 0; the other kinds keep the base class's type.
        switch (kind) {
            case 1:
                return 0;
            default:
                return super.getItemViewType(i);
        }
    }

    @Override // unnamed.RecyclerAdapter
    public final void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int i) {
        byte b = this.kind;
        MainActivity mainActivity = this.activity;
        switch (b) {
            case 0:
                // The casts here rely on onCreateViewHolder having built a PlaylistViewHolder for
                // kind 0.
                AddFilesViewHolder addFilesViewHolder = (AddFilesViewHolder) baseViewHolder;
                View lineView = addFilesViewHolder.itemView.findViewById(R.id.favorite_playlist_item_line);
                if (lineView != null) {
                    // Every row but the last gets VISIBLE (0); the last gets INVISIBLE (4), which
                    // keeps its space. With three favorites, rows 0 and 1 show the line and row 2
                    // hides it.
                    lineView.setVisibility(i != DialogState.favorites.size() - 1 ? 0 : 4);
                }
                PermissionHelper favorites = DialogState.favorites;
                if (favorites.size() > i) {
                    String key = (String) favorites.keyAt(i);
                    if (key != null) {
                        List list = (List) favorites.get(key);
                        if (list != null) {
                            PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) addFilesViewHolder;
                            TextView titleView = playlistViewHolder.title;
                            ImageView thumbnailView = playlistViewHolder.thumbnail;
                            String title = "";
                            // Text and thumbnail are set only for a two-entry value. Otherwise the
                            // title passed to both click listeners stays empty.
                            if (list.size() == 2) {
                                title = (String) list.get(0);
                                titleView.setText(title);
                                String thumbnailUrl = (String) list.get(1);
                                // A URL containing no_thumbnail loads the playlist placeholder
                                // resource directly without a fetch. Any other URL is fetched with
                                // that same image set as its placeholder.
                                if (thumbnailUrl.contains("no_thumbnail")) {
                                    com.bumptech.glide.Glide.with(mainActivity).loadResource(R.mipmap.dummy_thumbnail_playlist).into(thumbnailView);
                                } else {
                                    ImageRequestManager requestManager = com.bumptech.glide.Glide.with(mainActivity);
                                    requestManager.setDefaultOptions((ImageRequestOptions) new ImageRequestOptions().placeholder(R.mipmap.dummy_thumbnail_playlist));
                                    requestManager.loadUrl(thumbnailUrl).into(thumbnailView);
                                }
                            }
                            View rowView = playlistViewHolder.row;
                            // The row listener is built with key, then title and kind 0. The drag
                            // handle's listener below gets title, then key and kind 1.
                            rowView.setOnClickListener(new PlaylistItemClickListener(this, key, title, (byte) 0));
                            View dragHandle = playlistViewHolder.dragHandle;
                            ImageView rowIcon = playlistViewHolder.rowIcon;
                            // While AppGlobals.hasActiveFilter is set, rows are disabled and show
                            // the move icon and a visible drag handle. Otherwise they are enabled
                            // with a chevron, and the handle is GONE (8). A row shows a change of
                            // the flag only after it is rebound.
                            if (AppGlobals.hasActiveFilter) {
                                rowView.setEnabled(false);
                                rowIcon.setImageResource(R.mipmap.move);
                                dragHandle.setVisibility(0);
                            } else {
                                rowView.setEnabled(true);
                                rowIcon.setImageResource(R.drawable.ic_pl_chevron_row);
                                dragHandle.setVisibility(8);
                            }
                            dragHandle.setOnClickListener(new PlaylistItemClickListener(this, title, key, (byte) 1));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                CheckedTextView checkedTextView = ((MediaTypeViewHolder) baseViewHolder).label;
                ArrayList qualityOptions = AppGlobals.qualityOptions;
                String option = (String) qualityOptions.get(i);
                // "hd" and "audio" each get their own label and icon. Any other option string
                // falls back to the Auto label and the smooth icon.
                checkedTextView.setText(option.equals("hd") ? R.string.sonostube_media_type_HD : option.equals("audio") ? R.string.sonostube_media_type_Audio : R.string.sonostube_media_type_Auto);
                checkedTextView.setChecked(AppGlobals.selectedQuality.equals(option));
                CommonUtil.setStartIconWithDefaults(checkedTextView, "hd".equals(option) ? R.drawable.ic_pl_hd : "audio".equals(option) ? R.drawable.ic_pl_note : R.drawable.ic_pl_smooth);
                View mediaTypeLine = baseViewHolder.itemView.findViewById(R.id.media_type_item_line);
                // Unlike the other lists, the last quality row's separator is GONE (8), so it
                // takes no space.
                mediaTypeLine.setVisibility(i != qualityOptions.size() - 1 ? 0 : 8);
                // The click listener carries the option string and kind 6.
                checkedTextView.setOnClickListener(new ClickDispatcher(this, option, (byte) 6));
                return;
            default:
                AddFilesViewHolder subscriptionHolder = (AddFilesViewHolder) baseViewHolder;
                View subscriptionLine = subscriptionHolder.itemView.findViewById(R.id.subscription_item_line);
                if (subscriptionLine != null) {
                    // Same separator rule as favorites with the comparison written the other way
                    // round: the last subscription row gets INVISIBLE (4).
                    subscriptionLine.setVisibility(i == DialogState.subscriptions.size() - 1 ? 4 : 0);
                }
                PermissionHelper subscriptions = DialogState.subscriptions;
                if (subscriptions.size() > i) {
                    String key = (String) subscriptions.keyAt(i);
                    if (key != null) {
                        List list = (List) subscriptions.get(key);
                        if (list != null) {
                            SubscriptionViewHolder subscriptionViewHolder = (SubscriptionViewHolder) subscriptionHolder;
                            TextView nameView = subscriptionViewHolder.title;
                            ImageView thumbnailView = subscriptionViewHolder.thumbnail;
                            String channelName = "";
                            // Unlike favorites, there is no no_thumbnail check: the URL is always
                            // fetched, with the channel placeholder while it loads.
                            if (list.size() == 2) {
                                channelName = (String) list.get(0);
                                nameView.setText(channelName);
                                ImageRequestManager requestManager = com.bumptech.glide.Glide.with(mainActivity);
                                requestManager.setDefaultOptions((ImageRequestOptions) new ImageRequestOptions().placeholder(R.mipmap.dummy_thumbnail_channel));
                                requestManager.loadUrl((String) list.get(1)).into(thumbnailView);
                            }
                            View rowView = subscriptionViewHolder.row;
                            rowView.setOnClickListener(new SubscriptionItemClickListener(this, key, channelName, (byte) 0));
                            View dragHandle = subscriptionViewHolder.dragHandle;
                            ImageView rowIcon = subscriptionViewHolder.rowIcon;
                            if (AppGlobals.hasActiveFilter) {
                                rowView.setEnabled(false);
                                rowIcon.setImageResource(R.mipmap.move);
                                dragHandle.setVisibility(0);
                            } else {
                                rowView.setEnabled(true);
                                rowIcon.setImageResource(R.drawable.ic_pl_chevron_row);
                                dragHandle.setVisibility(8);
                            }
                            dragHandle.setOnClickListener(new SubscriptionItemClickListener(this, channelName, key, (byte) 1));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override // unnamed.RecyclerAdapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each kind inflates its own layout, and the casts in onBindViewHolder depend on the
        // holder type chosen here.
        switch (this.kind) {
            case 0:
                return new PlaylistViewHolder(StringFormat.inflate(viewGroup, R.layout.favorite_playlist_item, viewGroup, false));
            case 1:
                return new MediaTypeViewHolder(StringFormat.inflate(viewGroup, R.layout.media_type_item, viewGroup, false));
            default:
                return new SubscriptionViewHolder(StringFormat.inflate(viewGroup, R.layout.subscription_item, viewGroup, false));
        }
    }

    public final void refreshOnUiThread() {
        byte b = this.kind;
        MainActivity mainActivity = this.activity;
        switch (b) {
            case 0:
                // runOnUiThread lets this be called from any thread, while the posted task, which
                // receives this adapter, runs on the UI thread; kind 1 takes the subscription
                // task.
                mainActivity.runOnUiThread(new DeletedNotifierTask(this, (byte) 0));
                return;
            default:
                mainActivity.runOnUiThread(new SubscriptionRefreshTask(this, (byte) 0));
                return;
        }
    }
}
