/*
 * Drives a RecyclerView in one of four modes fixed by the constructor. Mode 0 shows the global
 * play queue (AppGlobals.hiddenIds) below a now-playing header card, with an optional add-files
 * row after it. Modes 1 to 3 show a per-adapter ArrayList of VideoItem, and each row is handed to
 * PlaylistPicker.bindItem. Swipe and drag callbacks edit either the queue or, in mode 2, the
 * stored playlist order through DialogState. After a queue reorder, updateQueueNeighbors
 * recomputes AppGlobals.mainStream and backupStream for the current sort mode. Most state is
 * shared through static AppGlobals fields, and the item and playlistId fields are reused by
 * updateSidePanel for the split-mode side card.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

// Adapter for the play queue (mode 0) and for the playlist screens (modes 1 to 3).
public final class PlaylistAdapter extends RecyclerAdapter implements ActionRunner {
    /**
     * Supplies the Context, the detail list, the playback notifier and UI-thread posting that
     * every mode relies on.
     */
    public final MainActivity activity;
    /**
     * Binds every video row, and bindNowPlayingCard also borrows its activity and uses it as the
     * target of the card's action listeners.
     */
    public final PlaylistPicker rowBinder;
    /**
     * In mode 0 this is activity.detailList, which onItemMove casts to RecyclerView to clear its
     * recycled view pool. In modes 1 to 3 it is a new empty ArrayList of VideoItem that the
     * binding and move code read by position.
     */
    public final Object items;
    // Selects which list this adapter serves.
    public final byte mode;
    /**
     * Holds the fragment passed to the mode 1 to 3 constructors, which onBindViewHolder casts back
     * to the matching type. updateSidePanel also uses it to cache the side-panel
     * ContentViewHolder.
     */
    public Object item;
    /**
     * Names the playlist that modes 1 to 3 show and edit. updateSidePanel overwrites it with the
     * id of the stream it last displayed, so it can tell when that stream changes.
     */
    public String playlistId = null;

    /**
     * Builds the queue adapter (mode 0), which shares the activity's detail list and starts with
     * no playlist id.
     */
    public PlaylistAdapter(MainActivity activity) {
        this.mode = 0;
        this.activity = activity;
        items = activity.detailList;
        rowBinder = new PlaylistPicker(activity);
    }

    /**
     * Mode 2 serves an editable playlist and is the only playlist mode in which swipe and drag
     * change anything.
     */
    public PlaylistAdapter(MainActivity activity, PlaylistController playlistFrag, String playlistId) {
        this.mode = 2;
        this.activity = activity;
        rowBinder = new PlaylistPicker(activity);
        items = new ArrayList<VideoItem>();
        this.playlistId = playlistId;
        this.item = playlistFrag;
    }

    /**
     * Mode 3 falls into the default branches of onItemSwiped and onItemMove, so swipes and drags
     * are ignored.
     */
    public PlaylistAdapter(MainActivity activity, YoutubePlaylistFragment playlistFrag, String playlistId) {
        this.mode = 3;
        this.activity = activity;
        rowBinder = new PlaylistPicker(activity);
        items = new ArrayList<VideoItem>();
        this.playlistId = playlistId;
        this.item = playlistFrag;
    }

    /**
     * Mode 1 serves the favorites playlist; its swipe and move cases return without acting.
     */
    public PlaylistAdapter(MainActivity activity, FavoritePlaylistFragment favoritePlaylistFragment, String playlistId) {
        this.mode = 1;
        this.activity = activity;
        rowBinder = new PlaylistPicker(activity);
        items = new ArrayList<VideoItem>();
        this.playlistId = playlistId;
        this.item = favoritePlaylistFragment;
    }


    private void onItemInserted(int i) {
    }

    private void onItemRemoved(int i) {
    }

    private void onRangeChanged(int a, int b) {
    }

    private void onRangeMoved(int a, int b) {
    }

    /**
     * Handles a swipe at adapter position i. In mode 2 it asks for confirmation before deleting
     * from the playlist; in mode 0 it removes the entry from the queue at once, first handing
     * playback over if the swiped entry is the one playing.
     */
    @Override
    public void onItemSwiped(int i) {
        switch (mode) {
            default:
                return;
            case 1:
                return;
            case 2: {
                ArrayList<VideoItem> arrayList = (ArrayList<VideoItem>) items;
                Context context = activity;
                // The swipe does nothing unless i is inside the list and a playlist id is set.
                if (arrayList.size() > i && playlistId != null) {
                    // The stored playlist must exist in DialogState.playlists and map to a
                    // non-null value before the confirmation dialog is shown.
                    if (DialogState.playlists.containsKey(playlistId) && DialogState.playlists.get(playlistId) != null) {
                        MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(context);
                        materialDialogBuilder.setTitleFromAppName();
                        // The prompt reads as the delete label followed by the item title in
                        // quotes and a question mark.
                        materialDialogBuilder.content = ViewUtil.join(new StringBuilder().append(context.getString(R.string.sonostube_delete)).append(" \""), arrayList.get(i).title, "\"?");
                        materialDialogBuilder.cancelable = false;
                        materialDialogBuilder.autoDismiss = false;
                        materialDialogBuilder.wrapInScrollView = false;
                        // The negative slot carries the OK label and the RemoveItemListener for
                        // index i, while the positive slot carries cancel, so the confirming
                        // action is wired to the negative button.
                        materialDialogBuilder.setNegativeText(R.string.sonostube_OK);
                        materialDialogBuilder.negativeListener = new RemoveItemListener(this, i, (byte) 0);
                        materialDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                        materialDialogBuilder.positiveListener = new TaggedCallback(this, (byte) 11);
                        materialDialogBuilder.showDialog();
                    }
                }
                return;
            }
            case 0: {
                // Position 0 is the now-playing header, so queue indices are shifted by one.
                int i2 = i - 1;
                // A swipe on the header row (i = 0, giving i2 = -1) shows the empty state instead
                // of removing anything.
                if (i2 < 0) {
                    showEmptyState();
                    return;
                }
                // The swipe is ignored when the index is past the end of the queue or nothing is
                // playing.
                if (i2 >= AppGlobals.hiddenIds.size() || AppGlobals.getActiveStream() == null) {
                    return;
                }
                // Playback moves on before removal only when the swiped entry is playing and at
                // least one other entry remains. If it is the last entry, playback wraps to index
                // 0. Otherwise the next entry, at index i = i2 + 1, is submitted with queueIndex
                // i2, the slot it will take after removal. For example, swiping adapter position 3
                // (index 2) in a five-entry queue submits the entry at index 3 with queueIndex 2.
                if (i2 == QueueUtil.indexOf(AppGlobals.getActiveStream()) && AppGlobals.hiddenIds.size() > 1) {
                    if (i2 == AppGlobals.hiddenIds.size() - 1) {
                        VideoItem mainStream = AppGlobals.hiddenIds.get(0);
                        mainStream.queueIndex = 0;
                        activity.playbackNotifier.submit(new DispatchRunnable(this, mainStream, (byte) 0));
                    } else {
                        VideoItem mainStream2 = AppGlobals.hiddenIds.get(i);
                        mainStream2.queueIndex = i2;
                        activity.playbackNotifier.submit(new DispatchRunnable(this, mainStream2, (byte) 1));
                    }
                }
                // The queue removal itself runs on the UI thread through RemoveRunnable with the
                // shifted index i2.
                activity.runOnUiThread(new RemoveRunnable(this, i2, (byte) 2));
                if (AppGlobals.hiddenIds.isEmpty()) {
                    // Stops the playback notifier once the queue holds nothing.
                    activity.playbackNotifier.stop();
                }
                activity.showResourceToast(R.string.sonostube_deleted);
                return;
            }
        }
    }

    /**
     * Handles a drag from adapter position i to i2. Mode 2 reorders both the shown list and the
     * stored track order; mode 0 reorders the global queue and keeps the playing entry's
     * queueIndex in step.
     */
    @Override
    public void onItemMove(int i, int i2) {
        switch (mode) {
            default:
                return;
            case 1:
                return;
            case 2: {
                ArrayList<VideoItem> arrayList;
                int i3;
                arrayList = (ArrayList<VideoItem>) items;
                // The move applies only when the positions differ, both are inside the list, and
                // the playlist is known to DialogState.
                if (i != i2 && arrayList.size() > i && arrayList.size() > i2 && playlistId != null && DialogState.playlists.containsKey(playlistId)) {
                    ArrayList<String> playlistTracks = DialogState.getPlaylistTracks(playlistId);
                    // The stored track list is searched by id rather than by position, so it need
                    // not line up index for index with the shown list; both lookups are done
                    // before the shown list changes.
                    int indexOf = playlistTracks.indexOf(arrayList.get(i).id);
                    i3 = playlistTracks.indexOf(arrayList.get(i2).id);
                    // Remove-then-insert moves one element. For example, moving 1 to 3 in
                    // [A,B,C,D] gives [A,C,D,B]; the stored list uses the same pattern with the
                    // found indices.
                    arrayList.add(i2, arrayList.remove(i));
                    // The stored order is persisted only when both ids were found; otherwise the
                    // on-screen move still happens.
                    if (indexOf >= 0 && i3 >= 0) {
                        playlistTracks.add(i3, playlistTracks.remove(indexOf));
                        DialogState.updatePlaylistOrder(activity, playlistId, playlistTracks);
                    }
                    notifyItemMoved(i, i2);
                }
                return;
            }
            case 0: {
                if (i == i2) {
                    return;
                }
                int i4 = i - 1;
                int i5 = i2 - 1;
                // Drags onto or from the header, or past the end of the queue, are ignored.
                if (i4 < 0 || i5 < 0 || AppGlobals.hiddenIds.size() <= i4 || AppGlobals.hiddenIds.size() <= i5) {
                    return;
                }
                VideoItem activeStream = AppGlobals.getActiveStream();
                // Moves the playing entry's queueIndex in the same way as the list move. The moved
                // entry takes the target index, and entries between the two positions shift by
                // one. For example, moving index 1 to 4 turns a playing index of 3 into 2, and
                // moving 4 to 1 turns 2 into 3.
                if (activeStream != null) {
                    if (activeStream.queueIndex == i4) {
                        activeStream.queueIndex = i5;
                    } else if (i4 < i5 && activeStream.queueIndex > i4 && activeStream.queueIndex <= i5) {
                        activeStream.queueIndex--;
                    } else if (i5 < i4 && activeStream.queueIndex >= i5 && activeStream.queueIndex < i4) {
                        activeStream.queueIndex++;
                    }
                }
                AppGlobals.hiddenIds.add(i5, AppGlobals.hiddenIds.remove(i4));
                ((RecyclerView) items).getRecycledViewPool().clear();
                // The adapter is notified with the raw positions that include the header offset.
                notifyItemMoved(i, i2);
                // The previous and next entries depend on queue order, so they are recomputed
                // after every reorder.
                updateQueueNeighbors();
                return;
            }
        }
    }

    /**
     * Modes 1 to 3 count only their list. Mode 0 counts the header, the queue and possibly one
     * add-files row.
     */
    @Override
    public int getItemCount() {
        switch (mode) {
            default:
                return ((ArrayList<VideoItem>) items).size();
            case 0:
                // Header row plus the queue; the add-files row is counted only when a cached item is present.
                int size = AppGlobals.hiddenIds.size() + 1;
                // The extra row appears only in the two-column layout once isLoaded is set. With
                // an empty queue it depends on the active stream being cached; otherwise any
                // cached queue entry adds it. For example, three queue entries with one cached
                // give 3 + 1 + 1 = 5.
                if (AppGlobals.columnCount == 2 && AppGlobals.isLoaded) {
                    if (AppGlobals.hiddenIds.isEmpty()) {
                        return size + (CacheChecker.isCached(AppGlobals.getActiveStream()) ? 1 : 0);
                    }
                    Iterator<VideoItem> it = AppGlobals.hiddenIds.iterator();
                    while (it.hasNext()) {
                        if (CacheChecker.isCached(it.next())) {
                            return size + 1;
                        }
                    }
                    return size + 0;
                }
                return size + 0;
        }
    }

    /**
     * Mode 0 maps position 0 to type 3 (header), the position just after the last queue entry to
     * type 4 (add files), and the rest to type 0. Other modes always return -1 and use a single
     * layout.
     */
    @Override
    public int getItemViewType(int i) {
        switch (mode) {
            case 0:
                if (i == 0) {
                    return 3;
                }
                if (i == AppGlobals.hiddenIds.size() + 1) {
                    return 4;
                }
                if (i > 0) {
                    return 0;
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Binds by mode. Mode 0 splits into header, add-files and queue rows; modes 1 to 3 pass their
     * list row to rowBinder with mode-specific arguments.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int i) {
        switch (mode) {
            case 0:
                RecyclerView.ViewHolder baseViewHolder2;
                baseViewHolder2 = (AddFilesViewHolder) baseViewHolder;
                // The header is filled by bindNowPlayingCard. In split mode its info block and
                // divider get visibility 8 (View.GONE), because updateSidePanel shows that content
                // in the side panel instead.
                if (i == 0 && baseViewHolder2 instanceof ContentViewHolder) {
                    ContentViewHolder contentViewHolder = (ContentViewHolder) baseViewHolder2;
                    bindNowPlayingCard(contentViewHolder);
                    boolean h = activity.playerLayout.isSplitMode();
                    contentViewHolder.contentInfo.setVisibility(h ? 8 : 0);
                    contentViewHolder.contentHeading.setVisibility(0);
                    contentViewHolder.contentItemDivider.setVisibility(h ? 8 : 0);
                    updateSidePanel();
                    return;
                } else if (getItemViewType(i) == 4) {
                    View itemView = baseViewHolder2.itemView;
                    itemView.findViewById(R.id.add_files_tile).setBackgroundTintList(
                            ColorStateList.valueOf(CommonUtil.getPillColor()));
                    ((ImageView) itemView.findViewById(R.id.add_files_icon)).setImageTintList(
                            ColorStateList.valueOf(CommonUtil.getSurfaceColor()));
                    TextView textView = itemView.findViewById(R.id.add_files_title);
                    textView.setTypeface(AppGlobals.regularFont);
                    textView.setTextColor(CommonUtil.getSurfaceColor());
                    textView.setText(R.string.sonostube_add_files);
                    TextView textView3 = itemView.findViewById(R.id.add_files_subtitle);
                    textView3.setTypeface(AppGlobals.italicFont);
                    textView3.setTextColor(CommonUtil.getSecondaryTextColor());
                    textView3.setText(R.string.sonostube_add_files_info);
                    itemView.setOnClickListener(new ClickHandler(this, (byte) 1));
                    return;
                } else if (i > 0 && baseViewHolder2 instanceof ThumbnailHolder) {
                    ThumbnailHolder thumbnailHolder = (ThumbnailHolder) baseViewHolder2;
                    int textColor;
                    int infoBG;
                    // autoHide chooses between two fixed pairs of title text color and info
                    // background color.
                    if (AppGlobals.autoHide) {
                        textColor = -1776412;
                        infoBG = -14277082;
                    } else {
                        textColor = -14540254;
                        infoBG = -1513240;
                    }
                    VideoItem activeStream = AppGlobals.getActiveStream();
                    // Highlights the row of the playing entry, found at adapter position
                    // queueIndex + 1 and skipped in the one-column layout. For example, queueIndex
                    // 2 highlights position 3.
                    if (AppGlobals.columnCount != 1 && activeStream != null && activeStream.queueIndex >= 0 && i == activeStream.queueIndex + 1) {
                        thumbnailHolder.rowBackground.setBackgroundResource(R.color.red_22);
                    } else {
                        thumbnailHolder.rowBackground.setBackgroundResource(R.color.transparent);
                    }
                    thumbnailHolder.titleText.setTextColor(textColor);
                    thumbnailHolder.infoBackground.setBackgroundColor(infoBG);
                    // The overflow menu is hidden in the two-column layout.
                    if (AppGlobals.columnCount == 2) {
                        thumbnailHolder.menuView.setVisibility(8);
                    } else {
                        thumbnailHolder.menuView.setVisibility(0);
                    }
                    int index = i - 1;
                    // Positions past the queue end skip binding and listeners.
                    if (index < AppGlobals.hiddenIds.size()) {
                        rowBinder.bindItem(thumbnailHolder, AppGlobals.hiddenIds.get(index), index, 0, null, null, null, null);
                        View bg = thumbnailHolder.clickArea;
                        View v1 = thumbnailHolder.removeButton;
                        View v2 = thumbnailHolder.orderHandle;
                        View v3 = thumbnailHolder.editIcon;
                        // Queue edit mode (two-column with isRefreshing set) disables row clicks,
                        // hides the drag handle and shows the edit icon and remove button; any
                        // other state reverses all four.
                        if (AppGlobals.columnCount != 2 || !AppGlobals.isRefreshing) {
                            bg.setEnabled(true);
                            v2.setVisibility(View.VISIBLE);
                            v3.setVisibility(View.GONE);
                            v1.setVisibility(View.GONE);
                        } else {
                            bg.setEnabled(false);
                            v2.setVisibility(View.GONE);
                            v3.setVisibility(View.VISIBLE);
                            v1.setVisibility(View.VISIBLE);
                        }
                        // The remove listener receives the view holder rather than the bound
                        // index.
                        v1.setOnClickListener(new ClickDispatcher(this, baseViewHolder, (byte) 2));
                        return;
                    }
                    return;
                } else {
                    return;
                }
            // Favorites rows bind with type 4, passing playlistId as the sixth argument and the
            // favorites fragment.
            case 1:
                AddFilesViewHolder addFilesHolder = (AddFilesViewHolder) baseViewHolder;
                ArrayList<VideoItem> items1 = (ArrayList<VideoItem>) items;
                if (i < items1.size()) {
                    rowBinder.bindItem((ThumbnailHolder) addFilesHolder,
                            items1.get(i),
                            i, 4,
                            items1,
                            playlistId,
                            null,
                            (FavoritePlaylistFragment) item);
                }
                return;
            // Editable playlist rows bind with type 3, passing playlistId as the seventh argument
            // and the controller.
            case 2:
                RecyclerView.ViewHolder baseViewHolder3 = (AddFilesViewHolder) baseViewHolder;
                ArrayList<VideoItem> items3 = (ArrayList<VideoItem>) items;
                if (i < items3.size()) {
                    ThumbnailHolder thumbnailHolder2 = (ThumbnailHolder) baseViewHolder3;
                    rowBinder.bindItem(thumbnailHolder2, items3.get(i), i, 3, items3, null, playlistId, (PlaylistController) item);
                    View bg = thumbnailHolder2.clickArea;
                    View v1 = thumbnailHolder2.removeButton;
                    View v2 = thumbnailHolder2.menuView;
                    View v3 = thumbnailHolder2.orderHandle;
                    View v4 = thumbnailHolder2.editIcon;
                    // While a filter is active, rows switch to an edit look: no row click, menu or
                    // drag handle, but the edit icon and remove button are shown.
                    if (AppGlobals.hasActiveFilter) {
                        bg.setEnabled(false);
                        v2.setVisibility(View.GONE);
                        v3.setVisibility(View.GONE);
                        v4.setVisibility(View.VISIBLE);
                        v1.setVisibility(View.VISIBLE);
                    } else {
                        bg.setEnabled(true);
                        v2.setVisibility(View.VISIBLE);
                        v3.setVisibility(View.VISIBLE);
                        v4.setVisibility(View.GONE);
                        v1.setVisibility(View.GONE);
                    }
                    VideoItem videoItem = items3.get(i);
                    // A background task is attached only to local-file items when no filter is
                    // active, and it is cleared otherwise. updateAction runs right after, so it
                    // sees the new pendingTask.
                    thumbnailHolder2.pendingTask = (AppGlobals.hasActiveFilter || !CacheChecker.isLocalFile(videoItem)) ? null : new BackgroundTask2(this, videoItem, (byte) 13);
                    thumbnailHolder2.updateAction.run();
                    // The remove button uses ClickDispatcher tag 13 with this row's holder.
                    v1.setOnClickListener(new ClickDispatcher(this, baseViewHolder3, (byte) 13));
                }
                return;
            // Mode 3 binds like mode 1 but passes the YouTube playlist fragment.
            default:
                AddFilesViewHolder youtubeHolder = (AddFilesViewHolder) baseViewHolder;
                ArrayList<VideoItem> items4 = (ArrayList<VideoItem>) items;
                if (i < items4.size()) {
                    rowBinder.bindItem((ThumbnailHolder) youtubeHolder,
                            items4.get(i),
                            i, 4,
                            items4,
                            playlistId,
                            null,
                            (YoutubePlaylistFragment) item);
                }
                return;
        }
    }

    /**
     * Modes 1 to 3 always inflate video_item. Mode 0 inflates video_item for type 0,
     * add_files_item for type 4, and content_item for anything else, which is the header type 3.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (mode) {
            default:
                return new ThumbnailHolder(ViewUtil.inflate(viewGroup, R.layout.video_item, viewGroup, false));
            case 0:
                RecyclerView.ViewHolder holder;
                if (viewType == 0) {
                    holder = new ThumbnailHolder(ViewUtil.inflate(viewGroup, R.layout.video_item, viewGroup, false));
                } else if (viewType == 4) {
                    holder = new AddFilesViewHolder(ViewUtil.inflate(viewGroup, R.layout.add_files_item, viewGroup, false));
                } else {
                    holder = new ContentViewHolder(ViewUtil.inflate(viewGroup, R.layout.content_item, viewGroup, false));
                }
                return holder;
        }
    }

    /**
     * Themes and fills a now-playing card from the active stream; the header row and the
     * split-mode side panel both call it. Theming and labels are applied first, and the
     * stream-dependent sections follow only when a stream is playing.
     */
    public void bindNowPlayingCard(ContentViewHolder card) {
        int infoColor = CommonUtil.getSurfaceColor();
        int secondaryColor = CommonUtil.getSecondaryTextColor();
        ColorStateList infoColorList = ColorStateList.valueOf(infoColor);
        ColorStateList secondaryColorList = ColorStateList.valueOf(secondaryColor);
        View itemView = card.itemView;
        card.titleView.setTextColor(infoColor);
        card.viewsTimeView.setTextColor(secondaryColor);
        card.descriptionView.setTextColor(secondaryColor);
        card.descriptionButton.setImageTintList(infoColorList);
        card.upNextView.setTextColor(infoColor);
        card.autoplaySwitch.setTextColor(secondaryColor);
        CommonUtil.applySwitchTheme(card.autoplaySwitch);
        card.contentItemDivider.setBackgroundColor(AppGlobals.autoHide ? -14277082 : -1776412);
        card.roomCard.setBackgroundTintList(ColorStateList.valueOf(CommonUtil.getPillColor()));
        itemView.findViewById(R.id.room_card_icon).setBackgroundTintList(
                ColorStateList.valueOf(AppGlobals.autoHide ? -14013910 : -1776412));
        ((ImageView) itemView.findViewById(R.id.room_card_icon)).setImageTintList(infoColorList);
        ((TextView) itemView.findViewById(R.id.room_card_name)).setTextColor(infoColor);
        ((TextView) itemView.findViewById(R.id.room_card_subtitle)).setTextColor(secondaryColor);
        ((ImageView) itemView.findViewById(R.id.room_card_volume_icon)).setImageTintList(infoColorList);
        ((TextView) itemView.findViewById(R.id.room_card_volume)).setTextColor(infoColor);
        ((ImageView) itemView.findViewById(R.id.room_card_chevron)).setImageTintList(secondaryColorList);
        itemView.findViewById(R.id.chapter_card).setBackgroundTintList(
                ColorStateList.valueOf(CommonUtil.getPillColor()));
        ((ImageView) itemView.findViewById(R.id.chapter_card_icon)).setImageTintList(infoColorList);
        ((TextView) itemView.findViewById(R.id.chapter_card_title)).setTextColor(infoColor);
        ((TextView) itemView.findViewById(R.id.chapter_card_title)).setTypeface(AppGlobals.regularFont);
        ((TextView) itemView.findViewById(R.id.chapter_card_count)).setTextColor(secondaryColor);
        ((ImageView) itemView.findViewById(R.id.chapter_card_chevron)).setImageTintList(secondaryColorList);
        // The chapter card is refreshed with the activity's current playback position.
        activity.updateChapterCard(itemView.findViewById(R.id.chapter_card), activity.playbackPosition);
        // The order action is themed separately by bindOrderAction.
        for (int i = 0; i < card.actionRow.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) card.actionRow.getChildAt(i);
            if (row != card.orderAction) {
                ((ImageView) row.getChildAt(0)).setImageTintList(infoColorList);
                ((TextView) row.getChildAt(1)).setTextColor(infoColor);
            }
        }
        PlaylistPicker rowBinder = this.rowBinder;
        ((TextView) ((ViewGroup) card.addListButton).getChildAt(1)).setText(R.string.sonostube_save);
        ((TextView) ((ViewGroup) card.queueAction).getChildAt(1)).setText(R.string.sonostube_queue);
        ((TextView) ((ViewGroup) itemView.findViewById(R.id.share_action)).getChildAt(1)).setText(R.string.sonostube_share);
        ((TextView) ((ViewGroup) card.orderAction).getChildAt(1)).setText(R.string.sonostube_repeat);
        ((TextView) itemView.findViewById(R.id.room_card_subtitle)).setText(activity.getPlaybackStatusText());
        card.upNextView.setText(R.string.sonostube_upnext);
        card.autoplaySwitch.setText(R.string.sonostube_autoplay);
        // Edit-queue clicks go to ClickDispatcher tag 1 with this card, and save-queue clicks go
        // to ClickHandler tag 0.
        card.queueEditLayout.setOnClickListener(new ClickDispatcher(this, card, (byte) 1));
        card.queueSaveLayout.setOnClickListener(new ClickHandler(this, (byte) 0));
        PlaylistPicker picker = rowBinder;
        VideoItem active = AppGlobals.getActiveStream();
        // With nothing playing, the stream-dependent views, listeners and queue sections below
        // keep whatever state they had before.
        if (active == null) return;
        boolean localFile = CacheChecker.isLocalFile(active);
        card.addListButton.setVisibility(View.VISIBLE);
        card.queueAction.setVisibility(View.VISIBLE);
        card.shareAction.setVisibility(View.VISIBLE);
        // The YouTube action is hidden for local files.
        card.youtubeAction.setVisibility(localFile ? View.GONE : View.VISIBLE);
        String title = active.title;
        if (title != null) {
            card.titleView.setText(title);
        }
        // Builds the meta line from the channel, or the local-file label, then appends views,
        // published time and likes. Each part is joined with a non-breaking space and middle dot
        // only when text already precedes it, so an empty channel with a view count gives just the
        // views text.
        String channel = localFile
                ? picker.activity.getString(R.string.sonostube_local_file)
                : (active.channel == null ? "" : active.channel);
        if (active.viewCount != null) {
            String separator = channel.isEmpty() ? "" : "\u00a0\u00b7 ";
            channel = channel + separator + PlaylistPicker.normalizeText(String.format(picker.activity.getString(R.string.sonostube_watch_views), new Object[]{active.viewCount}));
        }
        if (active.publishedAt != null) {
            String publishedAgo = AppGlobals.formatPublishedAgo(picker.activity, active.publishedAt);
            if (publishedAgo != null) {
                String separator2 = channel.isEmpty() ? "" : "\u00a0\u00b7 ";
                channel = channel + separator2 + PlaylistPicker.normalizeText(publishedAgo);
            }
        }
        // Likes are added only while isDownloading is set and likeCount is non-empty.
        if (AppGlobals.isDownloading && active.likeCount != null && !active.likeCount.isEmpty()) {
            String separator3 = channel.isEmpty() ? "" : "\u00a0\u00b7 ";
            channel = channel + separator3 + PlaylistPicker.normalizeText(picker.activity.getString(R.string.sonostube_video_likes, new Object[]{active.likeCount}));
        }
        // An empty meta line becomes INVISIBLE rather than GONE, so its space is kept.
        if (channel.isEmpty()) {
            card.viewsTimeView.setVisibility(View.INVISIBLE);
        } else {
            card.viewsTimeView.setText(channel);
            card.viewsTimeView.setVisibility(View.VISIBLE);
        }
        String description = active.description;
        // A description made only of whitespace counts as no description.
        boolean hasDescription = description != null && !description.trim().isEmpty();
        // The title is unlimited only when a description exists and isDownloading is set; the same
        // flag picks the expanded description state below.
        card.titleView.setMaxLines(hasDescription && AppGlobals.isDownloading ? Integer.MAX_VALUE : 2);
        // Title and meta line react to taps only when a description exists, using
        // TextClickListener tags 0 and 1.
        card.titleView.setOnClickListener(hasDescription ? new TextClickListener(card, (byte) 0) : null);
        card.viewsTimeView.setOnClickListener(hasDescription ? new TextClickListener(card, (byte) 1) : null);
        card.titleView.setClickable(hasDescription);
        card.viewsTimeView.setClickable(hasDescription);
        if (!hasDescription) {
            card.descriptionButton.setVisibility(View.INVISIBLE);
            card.descriptionView.setVisibility(View.GONE);
        } else {
            card.descriptionView.setText(description);
            if (AppGlobals.isDownloading) {
                card.descriptionButton.setImageResource(R.drawable.ic_pl_chevron_up);
                card.descriptionView.setVisibility(View.VISIBLE);
            } else {
                card.descriptionButton.setImageResource(R.drawable.ic_pl_minimize);
                card.descriptionView.setVisibility(View.GONE);
            }
            card.descriptionButton.setVisibility(View.VISIBLE);
        }
        // The activity binds the room card and the order action; the order action was left out of
        // the theming loop above for this reason.
        picker.activity.bindRoomCard(card.roomCard);
        picker.activity.bindOrderAction(card.orderAction);
        card.orderAction.setOnClickListener(new ActionClickListener(picker, (byte) 0));
        card.queueAction.setOnClickListener(new ActionClickListener(picker, (byte) 1));
        card.addListButton.setOnClickListener(new ActionClickListener(picker, (byte) 2));
        // The autoplay row shows only in the one-column layout.
        if (AppGlobals.columnCount == 1) {
            card.autoplayView.setVisibility(View.VISIBLE);
        } else {
            card.autoplayView.setVisibility(View.GONE);
        }
        // The checked state is set before this bind attaches its CheckedListener, so that listener
        // does not receive this state change.
        card.autoplaySwitch.setChecked(AppGlobals.isVisible);
        card.autoplaySwitch.setOnCheckedChangeListener(new CheckedListener(picker, (byte) 2));
        card.queueEditText.setTextColor(CommonUtil.getSurfaceColor());
        card.queueSaveText.setTextColor(CommonUtil.getSurfaceColor());
        card.queueEditIcon.setImageTintList(ColorStateList.valueOf(CommonUtil.getSurfaceColor()));
        card.queueSaveImage.setImageTintList(ColorStateList.valueOf(CommonUtil.getSurfaceColor()));
        // isRefreshing marks queue edit mode: the button shows a check and the apply label,
        // otherwise the edit icon and the edit-queue label.
        if (AppGlobals.isRefreshing) {
            card.queueEditIcon.setImageResource(R.drawable.ic_pl_check);
            card.queueEditText.setText(R.string.sonostube_apply);
        } else {
            card.queueEditIcon.setImageResource(R.drawable.ic_pl_edit);
            card.queueEditText.setText(R.string.sonostube_edit_queue);
        }
        int queueBackground = AppGlobals.autoHide ? -14277082 : -1776412;
        // The queue heading sections appear only in the two-column layout with a non-empty queue.
        if (AppGlobals.columnCount == 2 && !AppGlobals.hiddenIds.isEmpty()) {
            card.queueView.setVisibility(View.VISIBLE);
            card.queueViewBottom.setBackgroundColor(queueBackground);
            card.queueViewBottom.setVisibility(View.VISIBLE);
            return;
        }
        card.queueView.setVisibility(View.GONE);
        card.queueViewBottom.setVisibility(View.GONE);
    }

    /**
     * Runs only in split mode. It lazily wraps the side_content view in a ContentViewHolder,
     * caches it in item, binds it, then shows the info block and hides the heading, the opposite
     * of the header row.
     */
    public void updateSidePanel() {
        MainActivity activity1 = this.activity;
        if (!activity1.playerLayout.isSplitMode()) {
            return;
        }
        ContentViewHolder contentViewHolder = (ContentViewHolder) item;
        // Without a cached holder or a side_content view there is nothing to bind, so it returns
        // quietly.
        if (contentViewHolder == null) {
            View view = activity1.findViewById(R.id.side_content);
            if (view == null) {
                return;
            }
            contentViewHolder = new ContentViewHolder(view);
            item = contentViewHolder;
        }
        bindNowPlayingCard(contentViewHolder);
        ((ContentViewHolder) item).contentInfo.setVisibility(View.VISIBLE);
        ((ContentViewHolder) item).contentHeading.setVisibility(View.GONE);
        VideoItem activeStream = AppGlobals.getActiveStream();
        // Objects.equals treats two nulls as equal, so staying with no active stream does not
        // trigger a scroll.
        String id = activeStream == null ? null : activeStream.id;
        // Scroll the side panel back to the top when the playing item changes.
        if (!Objects.equals(id, playlistId)) {
            playlistId = id;
            // The scroll reset applies only when the card's parent is a View.
            if (((ContentViewHolder) item).itemView.getParent() instanceof View) {
                ((View) ((ContentViewHolder) item).itemView.getParent())
                        .scrollTo(0, 0);
            }
        }
    }

    /**
     * Removes the item's id from the stored track order, persists the new order, and shifts global
     * indices that pointed past the removed slot. For example, removing index 2 turns defaultIndex
     * 5 into 4 and leaves 2 unchanged. activeIndex moves only when this playlist matches
     * AppGlobals.sortKey and columnCount is 3. Once the id is found, playlistId is dereferenced,
     * so it must not be null.
     */
    public void removeFromQueue(VideoItem item) {
        ArrayList<String> playlistTracks = DialogState.getPlaylistTracks(playlistId);
        int indexOf = playlistTracks.indexOf(item.id);
        if (indexOf >= 0) {
            playlistTracks.remove(indexOf);
            DialogState.updatePlaylistOrder(activity, playlistId, playlistTracks);
            if (AppGlobals.defaultIndex > indexOf) {
                AppGlobals.defaultIndex -= 1;
            }
            if (playlistId.equals(AppGlobals.sortKey) && AppGlobals.columnCount == 3 && AppGlobals.activeIndex > indexOf) {
                AppGlobals.activeIndex -= 1;
            }
        }
    }

    /**
     * Posts empty-state updates to the UI thread. Mode 0 posts two EmptyRunnable steps (tags 0
     * then 1) in that order, and other modes post one EmptyViewRunnable.
     */
    public void showEmptyState() {
        switch (mode) {
            default: {
                activity.runOnUiThread(new EmptyViewRunnable(this, (byte) 0));
                return;
            }
            case 0: {
                activity.runOnUiThread(new EmptyRunnable(this, (byte) 0));
                activity.runOnUiThread(new EmptyRunnable(this, (byte) 1));
                return;
            }
        }
    }

    // Picks the previous and next queue entries around the current one for the active sort mode.
    public void updateQueueNeighbors() {
        // Returns early on an empty queue, no active stream, or an active stream not found in the
        // queue; otherwise the stream's queueIndex is resynced to its real position.
        int queueSize = AppGlobals.hiddenIds.size();
        VideoItem current = AppGlobals.getActiveStream();
        if (queueSize == 0 || current == null) return;
        int currentIndex = QueueUtil.indexOf(current);
        if (currentIndex < 0) return;
        current.queueIndex = currentIndex;
        // Sort modes 0 and 1 do not wrap, so the first entry has no previous one and the last has
        // no next one. Mode 2 wraps: with four entries and the current one at 0, the previous is 3
        // and the next is 1, and a one-entry queue makes the current entry its own neighbor. Mode
        // 3 reshuffles on every call and takes both neighbors from ShuffleCycle. Any other ordinal
        // leaves both neighbors unchanged.
        switch (AppGlobals.sortMode.ordinal()) {
            case 0:
            case 1:
                AppGlobals.mainStream = currentIndex > 0
                        ? AppGlobals.hiddenIds.get(currentIndex - 1) : null;
                AppGlobals.backupStream = currentIndex < queueSize - 1
                        ? AppGlobals.hiddenIds.get(currentIndex + 1) : null;
                if (AppGlobals.mainStream != null) AppGlobals.mainStream.queueIndex = currentIndex - 1;
                if (AppGlobals.backupStream != null) AppGlobals.backupStream.queueIndex = currentIndex + 1;
                break;
            case 2: {
                int safeIndex = currentIndex;
                int prevIndex = safeIndex > 0 ? safeIndex - 1 : queueSize - 1;
                int nextIndex = safeIndex < queueSize - 1 ? safeIndex + 1 : 0;
                AppGlobals.mainStream = AppGlobals.hiddenIds.get(prevIndex);
                AppGlobals.mainStream.queueIndex = prevIndex;
                AppGlobals.backupStream = AppGlobals.hiddenIds.get(nextIndex);
                AppGlobals.backupStream.queueIndex = nextIndex;
                break;
            }
            case 3: {
                ShuffleCycle.reshuffle(queueSize);
                int[] neighbors = ShuffleCycle.getNeighbors(currentIndex, queueSize);
                AppGlobals.mainStream = AppGlobals.hiddenIds.get(neighbors[0]);
                AppGlobals.mainStream.queueIndex = neighbors[0];
                AppGlobals.backupStream = AppGlobals.hiddenIds.get(neighbors[1]);
                AppGlobals.backupStream.queueIndex = neighbors[1];
                break;
            }
        }
        // UI controls follow whether a previous and a next entry exist; in sort mode 2 both are
        // always set.
        activity.setLoadingOnUi(AppGlobals.mainStream != null);
        activity.setControlsOnUi(AppGlobals.backupStream != null);
    }
}
