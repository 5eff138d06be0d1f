/*
 * Fills the row and header views of the media lists with YouTube video, playlist and channel data,
 * and wires their buttons. buildContent describes the video held in Utils.curYTVideo. buildVideo,
 * buildPlaylist and buildChannel each fill one row and first stamp media.kind. All four read and
 * write static state in Utils, such as list mode, description and autoplay flags, stored playlists
 * and the trial date. They pass actions on to the owning MainActivity, its playerUtility or dialog
 * fragments. Tapping a video row copies paging state into the detail list, then lets playback
 * through only if controllers exist and the service is activated or the timed free trial still
 * runs.
 */
package frontier.sonostube.Media;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.FirebaseDatabase;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.AddPlaylistFragment;
import frontier.sonostube.Fragment.BaseDialogFragment;
import frontier.sonostube.Fragment.CreateFragment;
import frontier.sonostube.Fragment.QueueFragment;
import frontier.sonostube.Fragment.SubscriptionFragment;
import frontier.sonostube.Fragment.YouTubePlaylistFragment;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps no state besides the activity, so one instance can bind any number of holders; every other
 * value comes from the arguments or from Utils statics.
 */
class MediaBuilder {

    /**
     * Serves as context for string resources, Glide requests and dialogs, as the source of the
     * fragment manager, and as the owner of playerUtility.
     */
    private final MainActivity activity;

    MediaBuilder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when no current video is set, so the holder keeps whatever it showed before.
     * Missing fields are hidden with INVISIBLE, which keeps their space, while the description
     * text uses GONE so its area collapses.
     */
    void buildContent(ContentHolder holder) {
        if (Utils.curYTVideo == null)
            return;

        if (Utils.curYTVideo.title == null)
            holder.tvContentTitle.setVisibility(View.INVISIBLE);
        else {
            holder.tvContentTitle.setText(Utils.curYTVideo.title);
            holder.tvContentTitle.setVisibility(View.VISIBLE);
        }

        // Joins the view count and the converted time. With both present the text is "<views> ·
        // <time>". With one present, only that part shows. With neither, or when convertTime
        // returns null and there are no views, the view is hidden.
        String info = "";
        if (Utils.curYTVideo.views != null)
            info = String.format(activity.getString(R.string.sonostube_watch_views), Utils.curYTVideo.views);
        if (Utils.curYTVideo.time != null) {
            String time = Utils.convertTime(activity, Utils.curYTVideo.time);
            if (time != null) {
                if (info.equals(""))
                    info = time;
                else
                    info += " · " + time;
            }
        }
        if (info.equals(""))
            holder.tvContentViewsTime.setVisibility(View.INVISIBLE);
        else {
            holder.tvContentViewsTime.setText(info);
            holder.tvContentViewsTime.setVisibility(View.VISIBLE);
        }

        if (Utils.curYTVideo.likes == null) {
            holder.ivLikes.setVisibility(View.INVISIBLE);
            holder.tvLikes.setVisibility(View.INVISIBLE);
        } else {
            holder.ivLikes.setVisibility(View.VISIBLE);
            holder.tvLikes.setText(Utils.curYTVideo.likes);
            holder.tvLikes.setVisibility(View.VISIBLE);
        }
        if (Utils.curYTVideo.dislikes == null) {
            holder.ivDislikes.setVisibility(View.INVISIBLE);
            holder.tvDislikes.setVisibility(View.INVISIBLE);
        } else {
            holder.ivDislikes.setVisibility(View.VISIBLE);
            holder.tvDislikes.setText(Utils.curYTVideo.dislikes);
            holder.tvDislikes.setVisibility(View.VISIBLE);
        }

        if (Utils.curYTVideo.description == null) {
            holder.ibDescription.setVisibility(View.INVISIBLE);
            holder.tvContentDescription.setVisibility(View.GONE);
        } else {
            holder.tvContentDescription.setText(Utils.curYTVideo.description);
            if (Utils.openedDescription) {
                holder.ibDescription.setImageResource(R.mipmap.close_description);
                holder.tvContentDescription.setVisibility(View.VISIBLE);
            } else {
                holder.ibDescription.setImageResource(R.mipmap.open_description);
                holder.tvContentDescription.setVisibility(View.GONE);
            }
            holder.ibDescription.setVisibility(View.VISIBLE);
        }
        // Flips the global flag and rebinds the whole holder, so the open or closed state survives
        // later rebinds. The listener is attached even when the button is hidden for a null
        // description.
        holder.ibDescription.setOnClickListener(v -> {
            Utils.openedDescription = !Utils.openedDescription;
            buildContent(holder);
        });
        holder.ibSpeaker.setOnClickListener(activity::showSonosGroup);
        // With no stored playlists, opens the create dialog with the video id so the video can go
        // into the new list; otherwise it opens the picker of existing playlists. If the activity
        // reports no storage permission, the click does nothing here.
        holder.ibAddToList.setOnClickListener(v -> {
            // Check for writing external storage permission is given
            if (activity.isStoragePermissionGranted()) {
                if (Utils.stPlaylists.isEmpty()) {
                    CreateFragment fragment = CreateFragment.newInstance(null, null, Utils.curYTVideo.mediaId);
                    fragment.show(activity.getSupportFragmentManager(), "Create_Fragment");
                } else {
                    AddPlaylistFragment fragment = AddPlaylistFragment.newInstance(Utils.curYTVideo.mediaId);
                    fragment.show(activity.getSupportFragmentManager(), "Add_Playlist_Fragment");
                }
            }
        });

        // The autoplay row only makes sense in Related mode, where the next related video can
        // follow; every other mode collapses it.
        if (Utils.selListMode == Utils.ListMode.Related)
            holder.vAutoplay.setVisibility(View.VISIBLE);
        else
            holder.vAutoplay.setVisibility(View.GONE);
        holder.swAutoplay.setChecked(Utils.autoplay);
        // setChecked runs before this bind attaches its listener, so restoring the saved value is
        // not written back by the new listener. A listener left from an earlier bind of the same
        // holder may still fire, and it stores the same value.
        holder.swAutoplay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.autoplay = isChecked;
            // apply() writes the preference asynchronously, so Utils.autoplay is the value the
            // rest of the code reads straight away.
            SharedPreferences.Editor prefEditor = Utils.sharedPref.edit();
            prefEditor.putBoolean(activity.getString(R.string.key_autoplay), Utils.autoplay);
            prefEditor.apply();
        });

        // Only the icon and label switch between apply and edit here, following
        // Utils.bInEditDetail; the click handling for this control is set elsewhere.
        if (Utils.bInEditDetail) {
            holder.ivEdit.setImageResource(R.mipmap.apply_red);
            holder.tvEdit.setText(R.string.sonostube_apply);
        } else {
            holder.ivEdit.setImageResource(R.mipmap.edit_red);
            holder.tvEdit.setText(R.string.sonostube_edit_queue);
        }

        // The divider under the queue header is light grey, or dark grey in dark mode. The colour
        // is only applied when the queue views are shown.
        int color = Color.parseColor("#DEDEDE");
        if (Utils.darkMode)
            color = Color.parseColor("#343434");
        if (Utils.selListMode == Utils.ListMode.Queue) {
            holder.vQueue.setVisibility(View.VISIBLE);
            holder.vQueueBottom.setBackgroundColor(color);
            holder.vQueueBottom.setVisibility(View.VISIBLE);
        } else {
            holder.vQueue.setVisibility(View.GONE);
            holder.vQueueBottom.setVisibility(View.GONE);
        }
    }

    /**
     * listMode may be null, and then selecting the row leaves the list mode alone. list,
     * playlistId and playlistName are only used for the SonosTube and YouTube modes. fragment is
     * the hosting dialog fragment, or null when the row sits directly in the activity.
     */
    void buildVideo(VideoHolder holder,
                    YouTubeMedia media,
                    int position,
                    Utils.ListMode listMode,
                    List<YouTubeMedia> list,
                    String playlistId, String playlistName,
                    BaseDialogFragment fragment) {
        media.kind = "youtube#video";

        if (media.title == null)
            holder.tvTitle.setVisibility(View.INVISIBLE);
        else {
            holder.tvTitle.setText(media.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        }

        if (media.source == null)
            holder.tvSource.setVisibility(View.INVISIBLE);
        else {
            holder.tvSource.setText(media.source);
            holder.tvSource.setVisibility(View.VISIBLE);
        }

        // equalsIgnoreCase with a null quality returns false, so a missing quality hides the badge
        // just as any non-HD value does.
        if ("hd".equalsIgnoreCase(media.quality)) {
            holder.tvQuality.setText(R.string.video_hd);
            holder.tvQuality.setVisibility(View.VISIBLE);
        } else
            holder.tvQuality.setVisibility(View.INVISIBLE);

        if (media.duration == null)
            holder.tvDuration.setVisibility(View.INVISIBLE);
        else {
            holder.tvDuration.setText(media.duration);
            holder.tvDuration.setVisibility(View.VISIBLE);
        }

        String info = "";
        if (media.views != null)
            info = String.format(activity.getString(R.string.sonostube_watch_views), media.views);
        if (media.time != null) {
            String time = Utils.convertTime(activity, media.time);
            if (time != null) {
                if (info.equals(""))
                    info = time;
                else
                    info += " · " + time;
            }
        }
        if (info.equals(""))
            holder.tvViewsTime.setVisibility(View.INVISIBLE);
        else {
            holder.tvViewsTime.setText(info);
            holder.tvViewsTime.setVisibility(View.VISIBLE);
        }

        // A real URL is loaded as is. For a null URL, the request carries an error drawable, so
        // Glide's failure on the null model shows the dummy video image.
        if (media.thumbnailURL != null)
            Glide.with(activity)
                    .load(media.thumbnailURL)
                    .into(holder.ivThumbnail);
        else
            Glide.with(activity)
                    .applyDefaultRequestOptions(new RequestOptions().error(R.mipmap.dummy_thumbnail_video))
                    .load(media.thumbnailURL)
                    .into(holder.ivThumbnail);

        // Gives the queue dialog both the media and the host fragment, so the dialog can work with
        // the fragment it was opened from.
        holder.ibQueue.setOnClickListener(v -> {
            QueueFragment fragmentQueue = QueueFragment.newInstance(media, fragment);
            fragmentQueue.show(activity.getSupportFragmentManager(), "Queue_Fragment");
        });

        holder.ibAddToList.setOnClickListener(v -> {
            // Check for writing external storage permission is given
            if (activity.isStoragePermissionGranted()) {
                if (Utils.stPlaylists.isEmpty()) {
                    CreateFragment fragmentCreate = CreateFragment.newInstance(null, null, media.mediaId);
                    fragmentCreate.show(activity.getSupportFragmentManager(), "Create_Fragment");
                } else {
                    AddPlaylistFragment fragmentAddPlaylist = AddPlaylistFragment.newInstance(media.mediaId);
                    fragmentAddPlaylist.show(activity.getSupportFragmentManager(), "Add_Playlist_Fragment");
                }
            }
        });

        // detailMode keeps the list mode as it was before this tap changes it. The play branches
        // compare against it, so tapping the video that is already current toggles playback only
        // when the mode stayed the same; from another mode, the video starts over.
        holder.rlSelect.setOnClickListener(v -> {
            Utils.ListMode detailMode = Utils.selListMode;
            if (listMode != null) {
                Utils.selListMode = listMode;
                // Points the detail list at the tapped list and copies its paging state. SonosTube
                // takes stLoadPoint, stVideoIdList and the playlist name; YouTube takes
                // ytPageToken, ytVideoIdList and the playlist id. Any other mode only updates
                // selListMode.
                switch (listMode) {
                    case SonosTube:
                        activity.clearAddDetailList(list);
                        Utils.detailLoadPoint = Utils.stLoadPoint;
                        // Clearing and refilling keeps the same detail list object but gives it
                        // its own entries, so later changes to stVideoIdList do not reach it.
                        Utils.detailVideoIdList.clear();
                        Utils.detailVideoIdList.addAll(Utils.stVideoIdList);
                        Utils.detailPlaylistName = playlistName;
                        break;
                    case YouTube:
                        activity.clearAddDetailList(list);
                        Utils.detailPageToken = Utils.ytPageToken;
                        Utils.detailVideoIdList.clear();
                        Utils.detailVideoIdList.addAll(Utils.ytVideoIdList);
                        Utils.detailPlaylistId = playlistId;
                        break;
                }
            }
            // With no controllers found, only the notice dialog shows; nothing plays and the trial
            // is not touched, although selListMode and the detail list were already changed above.
            if (Utils.allControllers.isEmpty()) {
                // Dark mode uses a white title on black with a lighter grey body; light mode
                // inverts this with a darker grey. Every dialog in this file uses the same scheme.
                int blackOrWhite;
                int whiteOrBlack;
                int grey;
                if (Utils.darkMode) {
                    blackOrWhite = Color.WHITE;
                    whiteOrBlack = Color.BLACK;
                    grey = Color.rgb(155, 155, 155);
                } else {
                    blackOrWhite = Color.BLACK;
                    whiteOrBlack = Color.WHITE;
                    grey = Color.rgb(100, 100, 100);
                }
                // With autoDismiss and cancelable off, the dialog closes only through the negative
                // handler's dismiss call, not by tapping outside it or pressing back.
                new MaterialDialog.Builder(activity)
                        .titleColor(blackOrWhite)
                        .backgroundColor(whiteOrBlack)
                        .contentColor(grey)
                        .title(R.string.app_name)
                        .content(R.string.sonostube_no_sonos)
                        .negativeText(R.string.sonostube_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dlg, which) -> dlg.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            } else
                // If current service is activated,
                if (Utils.activated) {
                    // Same list mode and same media id as the current video means pause or resume;
                    // anything else starts this item.
                    if (Utils.selListMode == detailMode &&
                            Utils.curYTVideo != null && media.mediaId.equals(Utils.curYTVideo.mediaId)) {
                        activity.playerUtility.toggle();
                    } else {
                        // The row position is stored on the media before playback, and the related
                        // history is cleared because a new video was picked by hand.
                        media.position = position;
                        Program.clearRelatedHistory();
                        activity.playerUtility.playYouTubeMedia(media);
                    }
                } else {
                    int blackOrWhite;
                    int whiteOrBlack;
                    int grey;
                    // The free trial needs the device id and the month keys
                    if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                        // If the trial has not started yet, capture the start date
                        if (Utils.limitDate == null) {
                            // Day and month are unpadded with a 12-hour clock and AM/PM marker.
                            // Locale.US keeps the marker text the same on every device, and the
                            // fixed expired marker written below uses the same layout.
                            SimpleDateFormat simpleDateFormat =
                                    new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);

                            // Save the trial start date
                            Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                            // One string goes both to Firebase under
                            // LimitDate/<curYearMonth>/<uniDevId> and to preferences, so the start
                            // date can be read back later. The null check above keeps both path
                            // keys present.
                            String limit = simpleDateFormat.format(Utils.limitDate);
                            FirebaseDatabase.getInstance().getReference()
                                    .child("LimitDate")
                                    .child(Utils.curYearMonth)
                                    .child(Utils.uniDevId)
                                    .setValue(limit);

                            SharedPreferences.Editor prefEditor = Utils.sharedPref.edit();
                            prefEditor.putString(activity.getString(R.string.key_limit_date), limit);
                            prefEditor.apply();

                            // Display the trial message
                            if (Utils.darkMode) {
                                blackOrWhite = Color.WHITE;
                                whiteOrBlack = Color.BLACK;
                                grey = Color.rgb(155, 155, 155);
                            } else {
                                blackOrWhite = Color.BLACK;
                                whiteOrBlack = Color.WHITE;
                                grey = Color.rgb(100, 100, 100);
                            }
                            // On the first trial use, playback waits until the user confirms; the
                            // positive handler repeats the same toggle-or-play choice.
                            new MaterialDialog.Builder(activity)
                                    .titleColor(blackOrWhite)
                                    .backgroundColor(whiteOrBlack)
                                    .contentColor(grey)
                                    .title(R.string.app_name)
                                    .content(R.string.sonostube_free_trial)
                                    .positiveText(R.string.sonostube_OK)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onPositive((dlg, which) -> {
                                        // Utils.curYTVideo is checked when OK is pressed, not when
                                        // the row was tapped, while detailMode still holds the
                                        // mode from before the tap.
                                        if (Utils.selListMode == detailMode &&
                                                Utils.curYTVideo != null &&
                                                media.mediaId.equals(Utils.curYTVideo.mediaId)) {
                                            activity.playerUtility.toggle();
                                        } else {
                                            media.position = position;
                                            Program.clearRelatedHistory();
                                            activity.playerUtility.playYouTubeMedia(media);
                                        }
                                        dlg.dismiss();
                                    })
                                    .positiveColorRes(R.color.blue)
                                    .show();
                        } else {
                            // Measures the days from the stored start date to now. If daysBetween
                            // returns 3, the trial counts as over; a result of 2 or less still
                            // plays directly.
                            Calendar begin = Utils.dateToCalendar(Utils.limitDate);
                            Calendar end = Calendar.getInstance(TimeZone.getDefault());
                            // Get the elapsed days from the trial start date
                            long days = Utils.daysBetween(begin, end);
                            // If more than 2 days have elapsed
                            if (days > 2) {
                                // Mark the trial as expired
                                FirebaseDatabase.getInstance().getReference()
                                        .child("LimitDate")
                                        .child(Utils.curYearMonth)
                                        .child(Utils.uniDevId)
                                        .setValue("01-1-1900 00:00:00 AM");

                                // Only the stored copies receive the expired marker;
                                // Utils.limitDate in memory keeps the start date, so later taps in
                                // this session compute the elapsed days again and reach this
                                // branch again.
                                SharedPreferences.Editor prefEditor = Utils.sharedPref.edit();
                                prefEditor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                                prefEditor.apply();

                                // Display the trial over message
                                if (Utils.darkMode) {
                                    blackOrWhite = Color.WHITE;
                                    whiteOrBlack = Color.BLACK;
                                    grey = Color.rgb(155, 155, 155);
                                } else {
                                    blackOrWhite = Color.BLACK;
                                    whiteOrBlack = Color.WHITE;
                                    grey = Color.rgb(100, 100, 100);
                                }
                                new MaterialDialog.Builder(activity)
                                        .titleColor(blackOrWhite)
                                        .backgroundColor(whiteOrBlack)
                                        .contentColor(grey)
                                        .title(R.string.app_name)
                                        .content(R.string.sonostube_free_trial_over)
                                        .negativeText(R.string.sonostube_cancel)
                                        .positiveText(R.string.sonostube_OK)
                                        .autoDismiss(false)
                                        .cancelable(false)
                                        .onNegative((dlg, which) -> dlg.dismiss())
                                        .onPositive((dlg, which) -> {
                                            // Without a host fragment, the activity switches to
                                            // its info screen. Inside a dialog fragment, the code
                                            // sets Utils.toInfo and closes the fragment with
                                            // dismissAllowingStateLoss, which does not throw even
                                            // after the host's state has been saved.
                                            if (fragment == null) {
                                                activity.selectInfo();
                                                dlg.dismiss();
                                            } else {
                                                Utils.toInfo = true;
                                                dlg.dismiss();
                                                fragment.dismissAllowingStateLoss();
                                            }
                                        })
                                        .positiveColorRes(R.color.blue)
                                        .negativeColorRes(R.color.red)
                                        .show();
                            } else {
                                // Still inside the trial window, playback follows straight away
                                // with no dialog.
                                if (Utils.selListMode == detailMode &&
                                        Utils.curYTVideo != null &&
                                        media.mediaId.equals(Utils.curYTVideo.mediaId)) {
                                    activity.playerUtility.toggle();
                                } else {
                                    media.position = position;
                                    Program.clearRelatedHistory();
                                    activity.playerUtility.playYouTubeMedia(media);
                                }
                            }
                        }
                    } else {
                        // Without a device id or month keys, no trial can be tracked, so the
                        // unlock dialog shows instead. Its OK button leads to the info screen by
                        // the same two routes as the expired dialog.
                        if (Utils.darkMode) {
                            blackOrWhite = Color.WHITE;
                            whiteOrBlack = Color.BLACK;
                            grey = Color.rgb(155, 155, 155);
                        } else {
                            blackOrWhite = Color.BLACK;
                            whiteOrBlack = Color.WHITE;
                            grey = Color.rgb(100, 100, 100);
                        }
                        new MaterialDialog.Builder(activity)
                                .titleColor(blackOrWhite)
                                .backgroundColor(whiteOrBlack)
                                .contentColor(grey)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_unlock_service)
                                .negativeText(R.string.sonostube_cancel)
                                .positiveText(R.string.sonostube_OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dlg, which) -> dlg.dismiss())
                                .onPositive((dlg, which) -> {
                                    if (fragment == null) {
                                        activity.selectInfo();
                                        dlg.dismiss();
                                    } else {
                                        Utils.toInfo = true;
                                        dlg.dismiss();
                                        fragment.dismissAllowingStateLoss();
                                    }
                                })
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    }
                }
        });
    }

    /**
     * Binds one playlist row and marks the media as a playlist before filling the views.
     */
    void buildPlaylist(PlaylistHolder holder, YouTubeMedia media) {
        media.kind = "youtube#playlist";

        if (media.items == null)
            holder.tvCount.setVisibility(View.INVISIBLE);
        else {
            // Locale.US with %d gives plain ASCII digits whatever the device language.
            holder.tvCount.setText(String.format(Locale.US, "%d", media.items));
            holder.tvCount.setVisibility(View.VISIBLE);
        }

        if (media.title == null)
            holder.tvTitle.setVisibility(View.INVISIBLE);
        else {
            holder.tvTitle.setText(media.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        }

        if (media.source == null)
            holder.tvSource.setVisibility(View.INVISIBLE);
        else {
            holder.tvSource.setText(media.source);
            holder.tvSource.setVisibility(View.VISIBLE);
        }

        if (media.time == null)
            holder.tvTime.setVisibility(View.INVISIBLE);
        else {
            // The converted text is set as returned and the view stays visible, unlike the
            // combined views/time text of video rows.
            String time = Utils.convertTime(activity, media.time);
            holder.tvTime.setText(time);
            holder.tvTime.setVisibility(View.VISIBLE);
        }

        // A real URL gets the dummy playlist image as its error drawable; with no URL, the dummy
        // is loaded directly.
        if (media.thumbnailURL != null)
            Glide.with(activity)
                    .applyDefaultRequestOptions(new RequestOptions().error(R.mipmap.dummy_thumbnail_playlist))
                    .load(media.thumbnailURL)
                    .into(holder.ivThumbnail);
        else
            Glide.with(activity)
                    .load(R.mipmap.dummy_thumbnail_playlist)
                    .into(holder.ivThumbnail);

        // A playlist id already in fPlaylists only shows a toast, so the confirm dialog never
        // overwrites an existing favourite.
        holder.ibFavoriteList.setOnClickListener(v -> {
            // Check for writing external storage permission is given
            if (activity.isStoragePermissionGranted()) {
                if (Utils.fPlaylists.containsKey(media.mediaId)) {
                    activity.showToast(R.string.sonostube_already_existed);
                } else {
                    int blackOrWhite;
                    int whiteOrBlack;
                    int grey;
                    if (Utils.darkMode) {
                        blackOrWhite = Color.WHITE;
                        whiteOrBlack = Color.BLACK;
                        grey = Color.rgb(155, 155, 155);
                    } else {
                        blackOrWhite = Color.BLACK;
                        whiteOrBlack = Color.WHITE;
                        grey = Color.rgb(100, 100, 100);
                    }

                    int finalBlackOrWhite = blackOrWhite;
                    int finalWhiteOrBlack = whiteOrBlack;
                    int finalGrey = grey;
                    // Click handlers already run on the UI thread, where runOnUiThread runs its
                    // action at once, so the dialog shows straight away.
                    activity.runOnUiThread(() ->
                            new MaterialDialog.Builder(activity)
                                    .titleColor(finalBlackOrWhite)
                                    .backgroundColor(finalWhiteOrBlack)
                                    .contentColor(finalGrey)
                                    .title(R.string.app_name)
                                    .content(R.string.sonostube_do_add_favorite_playlist)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .positiveText(R.string.sonostube_Yes)
                                    .onPositive((dlg, which) -> {
                                        // The stored value is a two-item list keyed by playlist
                                        // id: the title at index 0 and the thumbnail URL at index
                                        // 1. It is saved right after being put in.
                                        List<String> playlist = new ArrayList<>();

                                        playlist.add(media.title);
                                        playlist.add(media.thumbnailURL);
                                        Utils.fPlaylists.put(media.mediaId, playlist);
                                        Utils.saveFavoritePlaylists(activity);
                                        activity.runOnUiThread(() -> activity.showToast(R.string.sonostube_added));
                                        dlg.dismiss();
                                    })
                                    .negativeText(R.string.sonostube_No)
                                    .onNegative((dlg, which) -> dlg.dismiss())
                                    .positiveColorRes(R.color.blue)
                                    .negativeColorRes(R.color.red)
                                    .show());
                }
            }
        });

        // Opening a playlist replaces the current fragment through the activity and passes the
        // playlist id and title.
        holder.rlSelect.setOnClickListener(v -> {
            YouTubePlaylistFragment youTubePlaylistFragment =
                    YouTubePlaylistFragment.newInstance(media.mediaId, media.title);
            activity.setFragment(youTubePlaylistFragment, "YouTube_Playlist_Fragment");
        });
    }

    /**
     * Binds one channel row and marks the media as a channel; the subscriber and view counts are
     * put into their string resource formats.
     */
    void buildChannel(ChannelHolder holder, YouTubeMedia media) {
        media.kind = "youtube#channel";

        if (media.title != null) {
            holder.tvTitle.setText(media.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else
            holder.tvTitle.setVisibility(View.INVISIBLE);

        if (media.subscribers == null)
            holder.tvSubscribers.setVisibility(View.INVISIBLE);
        else {
            String subscribers = String.format(activity.getString(R.string.sonostube_subscribers), media.subscribers);
            holder.tvSubscribers.setText(subscribers);
            holder.tvSubscribers.setVisibility(View.VISIBLE);
        }

        if (media.views == null)
            holder.tvViews.setVisibility(View.INVISIBLE);
        else {
            String views = String.format(activity.getString(R.string.sonostube_watch_views), media.views);
            holder.tvViews.setText(views);
            holder.tvViews.setVisibility(View.VISIBLE);
        }

        // A real URL falls back to the dummy channel image if loading fails; a null URL is passed
        // to Glide without that error image.
        if (media.thumbnailURL != null)
            Glide.with(activity)
                    .applyDefaultRequestOptions(new RequestOptions().error(R.mipmap.dummy_thumbnail_channel))
                    .load(media.thumbnailURL)
                    .into(holder.ivThumbnail);
        else
            Glide.with(activity)
                    .load(media.thumbnailURL)
                    .into(holder.ivThumbnail);

        // Opens the channel screen through the activity with the channel id, name and thumbnail,
        // followed by the two flags true and false.
        holder.rlSelect.setOnClickListener(v -> {
            SubscriptionFragment fragment =
                    SubscriptionFragment.newInstance(
                            // channel Id
                            media.mediaId,
                            // channel name
                            media.title,
                            // thumbnail URL
                            media.thumbnailURL,
                            true,
                            false
                    );
            activity.setFragment(fragment, "Channel_Fragment");
        });
    }
}
