/*
 * Drives the detail RecyclerView. Position 0 is a header row built on ContentHolder, and each
 * later position shows one entry of the shared Utils.detailList, so an adapter position is always
 * the list index plus one. Binding reads global state in Utils (dark mode, list mode, edit mode,
 * the current video) to choose colors, the highlight and which row buttons appear. Drag and swipe
 * callbacks from ItemTouchHelperAdapter reorder or remove entries in Utils.detailList. After each
 * change the stored positions of the current, previous and next videos are updated, so playback
 * navigation stays in step with the list. Removals run on the UI thread and then refresh the whole
 * list.
 */
package frontier.sonostube.Media;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.CreateFragment;
import frontier.sonostube.ItemTouchHelper.ItemHolder;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperAdapter;
import frontier.sonostube.Model.ShuffleArray;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter<ItemHolder> implements ItemTouchHelperAdapter
{
    private MainActivity activity;
    private RecyclerView rvDetail;
    /**
     * One builder fills both the header and the video rows.
     */
    private final MediaBuilder mediaBuilder;

    /**
     * mainActivity.rvDetail must already be set here, because it is captured once and used later
     * to clear its recycled view pool.
     */
    public DetailAdapter(MainActivity mainActivity)
    {
        activity = mainActivity;
        rvDetail = mainActivity.rvDetail;
        mediaBuilder = new MediaBuilder(activity);
    }

    /**
     * Posts a full refresh to the UI thread so any thread can call it; every row, including the
     * header, is bound again.
     */
    public void updateData()
    {
        activity.runOnUiThread(DetailAdapter.this::notifyDataSetChanged);
    }

    @Override
    public int getItemCount()
    {
        // The extra slot is the header, so an empty list still shows one row.
        return Utils.detailList.size() + 1;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Type 0 comes from getItemViewType for positions above 0; any other type, including 3 for
        // position 0, gets the header layout.
        if (viewType == 0)
        {
            return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
        } else
        {
            return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ItemHolder myHolder, int position)
    {
        // Each branch checks the holder's class before casting, so a holder whose type doesn't
        // match its position is left unbound.
        if (position == 0 && myHolder instanceof ContentHolder)
        {
            ContentHolder holder = (ContentHolder) myHolder;
            int color = Color.parseColor("#646464");
            int divider = Color.parseColor("#DEDEDE");
            // Dark mode swaps both the text color and the divider color; the values above are the
            // light-mode pair.
            if (Utils.darkMode)
            {
                color = Color.parseColor("#9b9b9b");
                divider = Color.parseColor("#343434");
            }
            holder.tvContentTitle.setTextColor(color);
            holder.tvContentViewsTime.setTextColor(color);
            holder.tvContentDescription.setTextColor(color);
            holder.tvLikes.setTextColor(color);
            holder.tvDislikes.setTextColor(color);
            holder.tvUpNext.setTextColor(color);
            holder.swAutoplay.setTextColor(color);
            holder.vDivider.setBackgroundColor(divider);

            holder.tvUpNext.setText(R.string.sonostube_upnext);
            holder.swAutoplay.setText(R.string.sonostube_autoplay);

            // Toggling edit mode flips a global flag and swaps the button's icon and label, then
            // binds every row again so video rows show or hide their move and delete controls.
            holder.rlEdit.setOnClickListener(view -> {
                if (Utils.bInEditDetail)
                {
                    Utils.bInEditDetail = false;
                    holder.ivEdit.setImageResource(R.mipmap.edit_red);
                    holder.tvEdit.setText(R.string.sonostube_edit_queue);
                } else
                {
                    Utils.bInEditDetail = true;
                    holder.ivEdit.setImageResource(R.mipmap.apply_red);
                    holder.tvEdit.setText(R.string.sonostube_apply);
                }

                updateData();
            });

            // Runs only when storage permission is granted. It collects each distinct media id in
            // list order, so a video queued twice is passed once, and opens the create dialog with
            // them.
            holder.rlSave.setOnClickListener(view -> {
                if(activity.isStoragePermissionGranted())
                {
                    List<String> ids = new ArrayList<>();
                    for (YouTubeMedia detail : Utils.detailList)
                    {
                        if (!ids.contains(detail.mediaId))
                        {
                            ids.add(detail.mediaId);
                        }
                    }
                    CreateFragment editFragment = CreateFragment.newInstance(null, ids, null);
                    editFragment.show(activity.getSupportFragmentManager(), "Create_Fragment");
                }
            });

            mediaBuilder.buildContent(holder);
        } else if (position > 0 && myHolder instanceof VideoHolder)
        {
            final VideoHolder holder = (VideoHolder) myHolder;
            int color = Color.parseColor("#646464");
            int divider = Color.parseColor("#DEDEDE");
            if (Utils.darkMode)
            {
                color = Color.parseColor("#9b9b9b");
                divider = Color.parseColor("#343434");
            }

            // In every mode except Related, the row whose index equals the current video's stored
            // position is highlighted; the +1 skips the header. For example, a current video at
            // position 2 highlights adapter row 3. A negative position highlights nothing.
            if (Utils.selListMode != Utils.ListMode.Related)
            {
                if (Utils.curYTVideo != null && Utils.curYTVideo.position >= 0 && position == Utils.curYTVideo.position + 1)
                {
                    holder.llVideo.setBackgroundResource(R.color.red_22);
                } else
                {
                    holder.llVideo.setBackgroundResource(R.color.transparent);
                }
            } else
            {
                holder.llVideo.setBackgroundResource(R.color.transparent);
            }
            holder.tvTitle.setTextColor(color);
            holder.tvSource.setTextColor(color);
            holder.tvViewsTime.setTextColor(color);
            holder.vDivider.setBackgroundColor(divider);


            // ibQueue is hidden only in Queue mode.
            if (Utils.selListMode == Utils.ListMode.Queue)
            {
                holder.ibQueue.setVisibility(View.GONE);
            } else
            {
                holder.ibQueue.setVisibility(View.VISIBLE);
            }

            // Adapter position 0 is the content header, so list items are shifted by one
            int index = position - 1;

            // Building is skipped when the list has fewer entries than this row implies.
            if (index < Utils.detailList.size())
            {
                mediaBuilder.buildVideo(holder, Utils.detailList.get(index), index, null, null, null, null, null);

                final RelativeLayout rlSelect = holder.rlSelect;
                final ImageButton ibDelete = holder.ibDelete;
                final ImageButton ibAddToList = holder.ibAddToList;
                final ImageView ivMove = holder.ivMove;

                // Move and delete controls appear only while the queue is being edited; disabling
                // rlSelect then stops taps on the row from selecting it.
                if (Utils.selListMode == Utils.ListMode.Queue && Utils.bInEditDetail)
                {
                    rlSelect.setEnabled(false);
                    ibAddToList.setVisibility(View.GONE);
                    ivMove.setVisibility(View.VISIBLE);
                    ibDelete.setVisibility(View.VISIBLE);
                } else
                {
                    rlSelect.setEnabled(true);
                    ibAddToList.setVisibility(View.VISIBLE);
                    ivMove.setVisibility(View.GONE);
                    ibDelete.setVisibility(View.GONE);
                }

                // The row's index is read when tapped: a drag moves rows without binding them
                // again.
                ibDelete.setOnClickListener(view -> {
                    // Deleting the playing entry while others remain starts a neighbour first: the
                    // entry after it, which takes index at once this one is gone, or the first
                    // entry when the last one is deleted. For example, with three entries and
                    // index 1 playing, entry 2 starts with position 1, matching its index after
                    // removal.
                    int at = holder.getAdapterPosition() - 1;
                    if (at < Utils.detailList.size() && Utils.curYTVideo != null)
                    {
                        if (at == Program.getIndexOfDetailList(Utils.curYTVideo.mediaId) && Utils.detailList.size() > 1)
                        {
                            if (at == Utils.detailList.size() - 1)
                            {
                                YouTubeMedia detail = Utils.detailList.get(0);
                                detail.position = 0;
                                activity.playerUtility.playYouTubeMedia(detail);
                            } else
                            {
                                YouTubeMedia detail = Utils.detailList.get(at + 1);
                                detail.position = at;
                                activity.playerUtility.playYouTubeMedia(detail);
                            }
                        }
                        removeDetailVideo(at);
                        // Click handlers run on the UI thread, so the runOnUiThread in
                        // removeDetailVideo runs at once and the list is already shorter here; the
                        // player closes after the last entry goes.
                        if (Utils.detailList.isEmpty())
                        {
                            activity.helperUtility.closePlayer();
                        }

                        activity.showToast(R.string.sonostube_deleted);
                    }
                });
            }
        }
    }

    /**
     * Called as a dragged row passes another. It turns adapter positions into list indexes, swaps
     * the two entries, then finds the current video again and sets its previous and next
     * neighbours by play order.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        if (fromPosition != toPosition)
        {
            int fromIndex = fromPosition - 1;
            int toIndex = toPosition - 1;
            // Both indexes must fall inside the list before anything is swapped.
            if (Utils.detailList.size() > fromIndex && Utils.detailList.size() > toIndex)
            {
                swapDetailVideo(fromIndex, toIndex);
                int size = Utils.detailList.size();
                if (size > 0)
                {
                    if (Utils.curYTVideo != null)
                    {
                        // The current video is found again by media id, so its stored position
                        // follows it to its new index.
                        int index = Program.getIndexOfDetailList(Utils.curYTVideo.mediaId);

                        Utils.curYTVideo.position = index;

                        switch (Utils.selPlayOrder)
                        {
                            // No wrap-around: the first entry has no previous and the last has no
                            // next, which hides the matching button.
                            case KeepOrder:
                            case RepeatOne:
                                if (index > 0)
                                {
                                    Utils.preYTVideo = Utils.detailList.get(index - 1);
                                    Utils.preYTVideo.position = index - 1;
                                } else
                                {
                                    Utils.preYTVideo = null;
                                }

                                if (index < size - 1)
                                {
                                    Utils.nextYTVideo = Utils.detailList.get(index + 1);
                                    Utils.nextYTVideo.position = index + 1;
                                } else
                                {
                                    Utils.nextYTVideo = null;
                                }
                                break;
                            // Wraps around: the previous of the first entry is the last, and the
                            // next of the last is the first. For example, with size 4 and index 0,
                            // previous is 3 and next is 1.
                            case RepeatAll:
                                if (index > 0)
                                {
                                    Utils.preYTVideo = Utils.detailList.get(index - 1);
                                    Utils.preYTVideo.position = index - 1;
                                } else
                                {
                                    Utils.preYTVideo = Utils.detailList.get(size - 1);
                                    Utils.preYTVideo.position = size - 1;
                                }

                                if (index < size - 1)
                                {
                                    Utils.nextYTVideo = Utils.detailList.get(index + 1);
                                    Utils.nextYTVideo.position = index + 1;
                                } else
                                {
                                    Utils.nextYTVideo = Utils.detailList.get(0);
                                    Utils.nextYTVideo.position = 0;
                                }
                                break;
                            // The shuffle order is rebuilt for the current size. A -1 from
                            // ShuffleArray falls back to the current index, so previous and next
                            // are never null in this mode.
                            case Shuffle:
                                ShuffleArray.updateArray(size);
                                int preIndex = ShuffleArray.getPrev(index);
                                int nextIndex = ShuffleArray.getNext(index);
                                if (preIndex == -1)
                                {
                                    preIndex = index;
                                }
                                if (nextIndex == -1)
                                {
                                    nextIndex = index;
                                }

                                Utils.preYTVideo = Utils.detailList.get(preIndex);
                                Utils.preYTVideo.position = preIndex;
                                Utils.nextYTVideo = Utils.detailList.get(nextIndex);
                                Utils.nextYTVideo.position = nextIndex;
                                break;
                        }
                        // Each button is shown only while its neighbour exists.
                        activity.showPreButton(Utils.preYTVideo != null);
                        activity.showNextButton(Utils.nextYTVideo != null);
                    }
                }

            }
        }
    }

    /**
     * Swipe removal takes the same steps as the row's delete button, starting from the adapter
     * position passed in.
     */
    @Override
    public void onItemDismiss(int position)
    {
        int index = position - 1;

        // Nothing is removed while no video is current.
        if (index < Utils.detailList.size() && Utils.curYTVideo != null)
        {
            if (index == Program.getIndexOfDetailList(Utils.curYTVideo.mediaId) && Utils.detailList.size() > 1)
            {
                if (index == Utils.detailList.size() - 1)
                {
                    YouTubeMedia detail = Utils.detailList.get(0);
                    detail.position = 0;
                    activity.playerUtility.playYouTubeMedia(detail);
                } else
                {
                    YouTubeMedia detail = Utils.detailList.get(index + 1);
                    detail.position = index;
                    activity.playerUtility.playYouTubeMedia(detail);
                }
            }
            removeDetailVideo(index);
            if (Utils.detailList.isEmpty())
            {
                activity.helperUtility.closePlayer();
            }

            activity.showToast(R.string.sonostube_deleted);
        }
    }

    /**
     * Swaps two entries by list index and reports the move in adapter positions (index + 1). The
     * recycled view pool is emptied, so later rows are bound on freshly created holders.
     */
    private void swapDetailVideo(int fromPosition, int toPosition)
    {
        Collections.swap(Utils.detailList, fromPosition, toPosition);
        rvDetail.getRecycledViewPool().clear();
        notifyItemMoved(fromPosition + 1, toPosition + 1);
    }

    /**
     * Out-of-range indexes are ignored. After the removal, every stored position greater than the
     * removed index drops by one. For example, removing index 1 while the current video holds
     * position 3 leaves it at 2.
     */
    private void removeDetailVideo(final int position)
    {
        activity.runOnUiThread(() -> {
            if (position >= 0 && position < Utils.detailList.size())
            {
                Utils.detailList.remove(position);
                // Items after the removed one move down a slot, so their stored indexes follow.
                shiftAfterRemoval(Utils.curYTVideo, position);
                // The identity checks shift an object shared by current, previous or next only
                // once.
                if (Utils.preYTVideo != Utils.curYTVideo)
                {
                    shiftAfterRemoval(Utils.preYTVideo, position);
                }
                if (Utils.nextYTVideo != Utils.curYTVideo && Utils.nextYTVideo != Utils.preYTVideo)
                {
                    shiftAfterRemoval(Utils.nextYTVideo, position);
                }
                rvDetail.getRecycledViewPool().clear();
                updateData();
            }
        });
    }

    /**
     * A null entry, or one at or before the removed index, keeps its position.
     */
    private void shiftAfterRemoval(YouTubeMedia media, int removed)
    {
        if (media != null && media.position > removed)
        {
            media.position--;
        }
    }

    /**
     * 3 marks the header and 0 a video row; -1 comes only from a negative position.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            return 3;
        }

        if (position > 0)
        {
            return 0;
        }

        return -1;
    }
}
