/*
 * Handles taps on the player's controls. Each listener is bound to one activity and one action
 * code, and onClick switches on that code to cycle the playback order, toggle fullscreen or
 * playback, build the overflow popup menu, pause, refresh the notifier, open the group view, or
 * update the volume icon. Playback-order changes read and write static AppGlobals fields
 * (sortMode, hiddenIds, mainStream, backupStream) and the ShuffleCycle lists, then push the
 * resulting state to the activity. Any code not handled by cases 0 to 8 falls back to refreshing
 * the playback notifier.
 */
package unnamed;

import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public final class PlayerControlClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 8 have their own cases, and any other value takes
     * the default branch.
     */
    public final byte action;
    /**
     * Source of every view and controller the actions touch; every branch dereferences it.
     */
    public final MainActivity activity;

    public PlayerControlClickListener(MainActivity ac, byte action) {
        this.action = action;
        this.activity = ac;
    }
    @Override
    public final void onClick(View v) {
        boolean isRunning = MainActivity.inPictureInPicture;
        switch(this.action) {
            // Playback order: advances AppGlobals.sortMode one step and sets orderButton's image
            // to match; in the full cycle it also recomputes the two neighbouring items,
            // mainStream and backupStream.
            case 0:
                PlaybackOrder repeatOne = PlaybackOrder.RepeatOne;
                PlaybackOrder keepOrder = PlaybackOrder.KeepOrder;
                // && binds tighter than ||, so the short two-state toggle runs when columnCount is
                // 1, or when minItems is 2 and hiddenIds is empty. Here mainStream is cleared and
                // only KeepOrder and RepeatOne alternate, while backupStream keeps whatever it
                // held.
                if (AppGlobals.minItems == 2 && AppGlobals.hiddenIds.isEmpty() || AppGlobals.columnCount == 1) {
                    AppGlobals.mainStream = null;
                    if (AppGlobals.sortMode == keepOrder) {
                        AppGlobals.sortMode = repeatOne;
                        this.activity.orderButton.setImageResource(R.mipmap.repeat_one);
                    } else {
                        AppGlobals.sortMode = keepOrder;
                        this.activity.orderButton.setImageResource(R.mipmap.keep_order);
                    }
                } else {
                    // Full cycle: RepeatOne, then RepeatAll, then Shuffle, then KeepOrder, then
                    // back to RepeatOne. It needs a non-empty hiddenIds and an active stream;
                    // otherwise sortMode and both neighbours stay unchanged, though the UI below
                    // is still refreshed from them.
                    int count = AppGlobals.hiddenIds.size();
                    VideoItem current = AppGlobals.getActiveStream();
                    if (count > 0 && current != null) {
                        int index = QueueUtil.indexOfItem(current);
                        int[] neighbors;
                        // Each branch sets or nulls mainStream and backupStream and writes each
                        // stored item's index field with its position in hiddenIds.
                        switch(AppGlobals.sortMode) {
                            case RepeatOne:
                                AppGlobals.sortMode = PlaybackOrder.RepeatAll;
                                this.activity.orderButton.setImageResource(R.mipmap.repeat_all);
                                // Entering RepeatAll wraps around the ends: with count 5, index 0
                                // gives mainStream item 4 and backupStream item 1, and index 4
                                // gives item 3 and item 0.
                                if (index > 0) {
                                    AppGlobals.mainStream = (VideoItem) AppGlobals.hiddenIds.get(index - 1);
                                    AppGlobals.mainStream.index = index - 1;
                                } else {
                                    AppGlobals.mainStream = (VideoItem)AppGlobals.hiddenIds.get(count - 1);
                                    AppGlobals.mainStream.index = count - 1;
                                }
                                if (index < count - 1) {
                                    AppGlobals.backupStream = (VideoItem)AppGlobals.hiddenIds.get(index + 1);
                                    AppGlobals.backupStream.index = index + 1;
                                } else {
                                    AppGlobals.backupStream = (VideoItem) AppGlobals.hiddenIds.get(0);
                                    AppGlobals.backupStream.index = 0;
                                }
                                break;
                            case RepeatAll:
                                AppGlobals.sortMode = PlaybackOrder.Shuffle;
                                this.activity.orderButton.setImageResource(R.mipmap.shuffle);
                                // The shuffle state is emptied and rebuilt for the current count
                                // before getNeighbors is asked for two positions around index;
                                // element 0 becomes mainStream and element 1 becomes backupStream.
                                ShuffleCycle.order.clear();
                                ShuffleCycle.previous.clear();
                                ShuffleCycle.next.clear();
                                ShuffleCycle.reshuffle(count);
                                neighbors = ShuffleCycle.getNeighbors(index, count);
                                AppGlobals.mainStream = (VideoItem)AppGlobals.hiddenIds.get(neighbors[0]);
                                AppGlobals.mainStream.index = neighbors[0];
                                AppGlobals.backupStream = (VideoItem)AppGlobals.hiddenIds.get(neighbors[1]);
                                AppGlobals.backupStream.index = neighbors[1];
                                break;
                            case Shuffle:
                                AppGlobals.sortMode = keepOrder;
                                this.activity.orderButton.setImageResource(R.mipmap.keep_order);
                                // KeepOrder does not wrap: at index 0 there is no item before, and
                                // at count - 1 there is none after, so that side is set to null.
                                if (index > 0) {
                                    AppGlobals.mainStream = (VideoItem) AppGlobals.hiddenIds.get(index - 1);
                                    AppGlobals.mainStream.index = index - 1;
                                } else {
                                    AppGlobals.mainStream = null;
                                }
                                if (index < count - 1) {
                                    AppGlobals.backupStream = (VideoItem)AppGlobals.hiddenIds.get(index + 1);
                                    AppGlobals.backupStream.index = index + 1;
                                } else {
                                    AppGlobals.backupStream = null;
                                }
                                break;
                            case KeepOrder:
                                AppGlobals.sortMode = repeatOne;
                                this.activity.orderButton.setImageResource(R.mipmap.repeat_one);
                                // The same non-wrapping neighbours apply under RepeatOne; for
                                // example, count 3 and index 2 keep item 1 as mainStream and set
                                // backupStream to null.
                                if (index > 0) {
                                    AppGlobals.mainStream = (VideoItem)AppGlobals.hiddenIds.get(index - 1);
                                    AppGlobals.mainStream.index = index - 1;
                                } else {
                                    AppGlobals.mainStream = null;
                                }
                                if (index < count - 1) {
                                    AppGlobals.backupStream = (VideoItem)AppGlobals.hiddenIds.get(index + 1);
                                    AppGlobals.backupStream.index = index + 1;
                                } else {
                                    AppGlobals.backupStream = null;
                                }
                        }
                    }
                }

                // Whichever branch ran, the activity is told whether mainStream and backupStream
                // are set, so neighbours left over from an unchanged cycle are also reflected.
                this.activity.setLoadingOnUi(AppGlobals.mainStream != null);
                this.activity.setControlsOnUi(AppGlobals.backupStream != null);
                break;
            case 1:
                // Calls setFullscreenMode with true while the player is paused and with false
                // while it plays.
                this.activity.setFullscreenMode(!this.activity.playerLayout.isPlaying());
                break;
            case 2:
                // While playing, this only calls setFullscreenMode(false); play() is reached only
                // from the paused state.
                if (this.activity.playerLayout.isPlaying()) {
                    this.activity.setFullscreenMode(false);
                } else {
                    this.activity.playerLayout.play();
                }
                break;
            case 3:
                // Overflow menu anchored on the tapped view v. The three player buttons are looked
                // up so the replay and resync items can copy their enabled state, and all three
                // are passed to MailChooserListener below.
                View replayButton = this.activity.findViewById(R.id.replay_button);
                View syncButton = this.activity.findViewById(R.id.resync_button);
                View closeButton = this.activity.findViewById(R.id.close_button);
                SonosDiscovery popupMenu = new SonosDiscovery(new ContextThemeWrapper(this.activity, R.style.ThemeOverlay_AppCompat_Dark), v);
                MenuPopupHelper popupHelper = (MenuPopupHelper) popupMenu.headers;
                MenuBuilder mb = (MenuBuilder)popupMenu.service;
                // Item ids pair with titles (1 replay, 2 resync, 3 order, 4 close, 5 and 6 the
                // sync nudges, 7 the quality submenu, 10 and up one per quality option, 0 the
                // disabled heading), and the third argument orders them 0 to 7.
                MenuItem mi = mb.add(0, 1, 0, R.string.sonostube_replay);
                ((MenuItemImpl)mi).setIcon(this.activity.toIconSized(this.activity.getDrawable(R.drawable.ic_pl_replay)));
                mi.setEnabled(replayButton.isEnabled());
                mi = mb.add(0, 2, 1, R.string.sonostube_resync_video_audio);
                ((MenuItemImpl)mi).setIcon(this.activity.toIconSized(this.activity.getDrawable(R.drawable.ic_pl_resync)));
                mi.setEnabled(syncButton.isEnabled());
                int orderIcon;
                // The order entry's icon mirrors the current sortMode; any mode other than the
                // three listed, KeepOrder included, shows the keep-order icon.
                switch (AppGlobals.sortMode) {
                    case RepeatOne:
                        orderIcon = R.drawable.ic_pl_repeat_one;
                        break;
                    case RepeatAll:
                        orderIcon = R.drawable.ic_pl_repeat;
                        break;
                    case Shuffle:
                        orderIcon = R.drawable.ic_pl_shuffle;
                        break;
                    default:
                        orderIcon = R.drawable.ic_pl_keep_order;
                }
                ((MenuItemImpl)mb.add(0, 3, 2, R.string.sonostube_playback_order)).setIcon(this.activity.toIconSized(this.activity.getDrawable(orderIcon)));
                SubMenu su;
                // The quality submenu is built only when minItems is 1.
                if (AppGlobals.minItems == 1) {
                    su = mb.addSubMenu(0, 7, 3, R.string.sonostube_preferred_video_quality);
                    ((SubMenuBuilder)su).item.setIcon(this.activity.toIconSized(this.activity.getDrawable(R.drawable.ic_pl_quality)));

                    // Each option becomes an item with id i + 10 in group 3, so options auto and
                    // hd give ids 10 and 11. The strings "hd" and "audio" get their own label and
                    // icon, every other string gets the Auto ones, and the option equal to
                    // selectedQuality is checked.
                    for(int i = 0; i < AppGlobals.qualityOptions.size(); ++i) {
                        String quality = (String) AppGlobals.qualityOptions.get(i);
                        ((MenuBuilder)su).add(3, i + 10, i, quality.equals("hd") ? R.string.sonostube_media_type_HD : (quality.equals("audio") ? R.string.sonostube_media_type_Audio : R.string.sonostube_media_type_Auto)).setIcon(this.activity.toIconSized(this.activity.getDrawable("hd".equals(quality) ? R.drawable.ic_pl_hd : ("audio".equals(quality) ? R.drawable.ic_pl_note : R.drawable.ic_pl_smooth)))).setChecked(quality.equals(AppGlobals.selectedQuality));
                    }

                    ((MenuBuilder)su).setGroupCheckable(3, true, true);
                }

                // The sync section appears only while backwardButton is visible. It holds a
                // disabled heading followed by delay and advance entries, and each entry gets a
                // blank action view and its own ActionExpandListener.
                if (this.activity.backwardButton.getVisibility() == View.VISIBLE) {
                    ((MenuItemImpl)mb.add(1, 0, 4, R.string.sonostube_advanced_sync)).setEnabled(false);
                    mi = mb.add(1, 5, 5, R.string.sonostube_delay_video);
                    ((MenuItemImpl)mi).setIcon(this.activity.toIconSized(this.activity.getDrawable(R.drawable.ic_pl_nudge_back)));
                    ((MenuItemImpl)mi).setShowAsAction(8);
                    mi.setActionView(new View(this.activity));
                    mi.setOnActionExpandListener(new ActionExpandListener());
                    mi = mb.add(1, 6, 6, R.string.sonostube_advance_video);
                    ((MenuItemImpl)mi).setIcon(this.activity.toIconSized(this.activity.getDrawable(R.drawable.ic_pl_nudge_forward)));
                    ((MenuItemImpl)mi).setShowAsAction(8);
                    mi.setActionView(new View(this.activity));
                    mi.setOnActionExpandListener(new ActionExpandListener());
                }

                ((MenuItemImpl)mb.add(2, 4, 7, R.string.sonostube_close)).setIcon(this.activity.toIconSized(this.activity.getDrawable(R.drawable.ic_pl_close)));
                // Icons are forced on in the builder and the helper, and also in the helper's
                // popup when one already exists, since that field may still be null here.
                mb.optionalIconsVisible = true;
                popupHelper.forceShowIcon = true;
                MenuPopup popup = popupHelper.popup;
                if (popup != null) {
                    popup.setForceShowIcon(true);
                }

                // Listener and callback objects are attached before showing. The gesture
                // controller's action 4 is posted to the UI thread through the controller's own
                // context, cast to MainActivity.
                popupMenu.styles = new MailChooserListener(this.activity, replayButton, syncButton, closeButton);
                DatabaseHolder gc = this.activity.gestureController;
                ((MainActivity)gc.context).runOnUiThread(new DatabaseHolderAction(gc, (byte) 4));
                popupMenu.images = new MainActivityActions(this.activity, (byte)4);
                // Show the popup unless it is already visible; it needs an anchor view
                if (!popupHelper.isShowing()) {
                    if (popupHelper.anchorView != null) {
                        popupHelper.showPopup(0, 0, false, false);
                    } else {
                        Errors.fail("MenuPopupHelper cannot be used without an anchor");
                    }
                }
                break;
            case 4:
                // Action 4 stops playback through setPlaying(false).
                this.activity.playerLayout.setPlaying(false);
                break;
            case 5:
                // Action 5 reuses the play button's own click handling by simulating a click on
                // it.
                this.activity.playButton.performClick();
                break;
            case 6:
                this.activity.playbackNotifier.refresh();
                break;
            case 7:
                // Action 7 passes the tapped view on to showSonosGroup.
                this.activity.showSonosGroup(v);
                break;
            case 8:
                // Volume refresh needs a non-null lastError key and a non-empty itemsById. The key
                // looks up a Boolean in thumbnailCache and, when that is true, an Integer level in
                // channelCache. With no Boolean entry, both the icon update and the background
                // task are skipped.
                if (AppGlobals.lastError != null && !AppGlobals.itemsById.isEmpty()) {
                    Boolean sonosFlags = (Boolean)AppGlobals.thumbnailCache.get(AppGlobals.lastError);
                    if (sonosFlags != null) {
                        if (sonosFlags) {
                            Integer level = (Integer) AppGlobals.channelCache.get(AppGlobals.lastError);
                            if (level != null) {
                                // Level bands: 0 shows the no-volume icon, below 22 low, 22 to 51
                                // medium, and 52 or more high. For example, 30 shows medium, and a
                                // negative level falls in the low band. A missing level leaves the
                                // icon unchanged.
                                if (level == 0) {
                                    this.activity.volumeButton.setImageResource(R.mipmap.volume_no);
                                } else if (level < 22) {
                                    this.activity.volumeButton.setImageResource(R.mipmap.volume_low);
                                } else if (level < 52) {
                                    this.activity.volumeButton.setImageResource(R.mipmap.volume_medium);
                                } else {
                                    this.activity.volumeButton.setImageResource(R.mipmap.volume_high);
                                }
                            }
                        } else {
                            // A false flag shows the mute icon whatever level is stored; in both
                            // cases the flag is then handed to TaskDispatcher2 with code 3 on a
                            // new thread.
                            this.activity.volumeButton.setImageResource(R.mipmap.volume_mute);
                        }

                        (new Thread(new TaskDispatcher2(sonosFlags, (byte) 3))).start();
                    }
                }

                // reload runs on every action-8 click, even when the lookup above was skipped.
                this.activity.gestureController.reload();
                break;
            default:
                // Unknown action codes behave like action 6.
                this.activity.playbackNotifier.refresh();
        }

    }
}
