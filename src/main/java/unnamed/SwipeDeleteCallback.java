/*
 * Drives drag-to-reorder and swipe-to-delete for two kinds of list, fixed by the constructor: mode
 * 0 wraps a PlaylistAdapter, mode 1 a TrackAdapter. Each override switches on mode and reads the
 * shared AppGlobals flags (isRefreshing, columnCount, hasActiveFilter) to decide which gesture is
 * allowed, then forwards finished gestures to the adapter's onItemMove or onItemSwiped by
 * position. While a row is swiped an accent strip with a delete icon is painted behind it, and a
 * selected AddFilesViewHolder stays tinted red until clearView resets it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public final class SwipeDeleteCallback extends TreeNode {

    /**
     * 0 from the playlist constructor, 1 from the track constructor; every switch below treats any
     * value other than 0 as the track case.
     */
    public final byte mode;
    /**
     * One Paint shared by every swipe frame; onChildDraw sets its color to the accent before
     * drawing the strip.
     */
    public final Paint swipePaint;
    /**
     * May be null when the service is unavailable, which is why onMove checks it before vibrating.
     */
    public final Vibrator vibrator;
    /**
     * Holds either adapter; mode 0 code casts it back to PlaylistAdapter, which only the playlist
     * constructor sets, so the cast holds.
     */
    public final TrackAdapter callback;

    /**
     * The activity is used only to look up the Vibrator and is not kept.
     */
    public SwipeDeleteCallback(PlaylistAdapter activity, MainActivity context) {
        super((byte) 0);
        mode = 0;
        callback = activity;
        swipePaint = new Paint();
        vibrator = context.getSystemService(Vibrator.class);
    }

    public SwipeDeleteCallback(TrackAdapter activity, MainActivity context) {
        super((byte) 0);
        mode = 1;
        callback = activity;
        swipePaint = new Paint();
        vibrator = context.getSystemService(Vibrator.class);
    }

    @Override
    public void clearView(@NonNull RecyclerView listView, @NonNull RecyclerView.ViewHolder holder) {
        switch (mode) {
            case 0 -> {
                super.clearView(listView, holder);
                holder.itemView.setAlpha(1.0f);

                if (holder instanceof AddFilesViewHolder) {
                    ((AddFilesViewHolder) holder).itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            default -> {
                super.clearView(listView, holder);
                holder.itemView.setAlpha(1.0f);

                // Only in mode 1: once a drag or swipe ends, the adapter's run is posted to the
                // list's queue, so it executes after the current gesture handling returns rather
                // than inside it.
                listView.post(callback::run);

                if (holder instanceof AddFilesViewHolder) {
                    ((AddFilesViewHolder) holder).itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        switch (mode) {
            case 0 -> {
                return !AppGlobals.isRefreshing && AppGlobals.columnCount == 2;
            }
            default -> {
                return !AppGlobals.hasActiveFilter;
            }
        }
    }

    /**
     * Mirror of isItemViewSwipeEnabled: in mode 1 exactly one of drag and swipe is on at a time;
     * in mode 0 they are also exclusive, and neither is on when columnCount is not 2.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        switch (mode) {
            case 0 -> {
                return AppGlobals.isRefreshing && AppGlobals.columnCount == 2;
            }
            default -> {
                return AppGlobals.hasActiveFilter;
            }
        }
    }

    /**
     * Packs allowed directions with makeFlags(drag, swipe); a zero in either part turns that
     * gesture off for this holder.
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView listView, @NonNull RecyclerView.ViewHolder holder) {
        switch (mode) {
            case 0 -> {
                // Returned for position 0 (or a negative, unbound position) and for any view type
                // other than 0, so those rows can be neither dragged nor swiped.
                final int donMove = makeFlags(0, 0);

                // only items after the first position with view type 0 can be moved
                if (holder.getPosition() <= 0 || holder.viewType != 0) {
                    return donMove;
                }

                // grid: drag in all four directions
                if (listView.getLayoutManager() instanceof GridLayoutManager) {
                    // 15 sets all four direction bits, so grid cells drag freely but never swipe;
                    // because this check comes first, grids ignore the refresh and filter flags.
                    return makeFlags(15, 0);
                }

                // In a linear list, refreshing allows only dragging in the ltrFlag directions;
                // otherwise only swiping in the swipeFlag direction.
                if (AppGlobals.isRefreshing) {
                    final int ltrFlag = 3;
                    final int swipeFlag = 0;
                    return makeFlags(ltrFlag, swipeFlag);
                }

                final int dragFlag = 0;
                final int swipeFlag = 16;
                return makeFlags(dragFlag, swipeFlag);
            }
            default -> {
                // grid: drag in all four directions
                if (listView.getLayoutManager() instanceof GridLayoutManager) {
                    return makeFlags(15, 0);
                }
                // Same split for tracks, keyed on the filter instead of the refresh flag: a
                // filtered list can be reordered but not swiped.
                if (AppGlobals.hasActiveFilter) {
                    final int ltrFlag = 3;
                    return makeFlags(ltrFlag, 0);
                }
                final int dragFlag = 0;
                final int swipeFlag = 16;
                return makeFlags(dragFlag, swipeFlag);
            }
        }
    }

    /**
     * For swipes, paints a background behind the row before the superclass shifts the item view by
     * dX; other action states go straight to the superclass.
     */
    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView listView, @NonNull RecyclerView.ViewHolder holder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        switch (mode) {
            case 0 -> {
                // 1: the item is being swiped
                if (actionState == 1) {
                    final View itemView = holder.itemView;
                    final Paint paint = swipePaint;
                    if (dX == 0 && !isCurrentlyActive) {
                        final RectF drawArea = new RectF(
                                itemView.getRight() + dX,
                                itemView.getTop(),
                                itemView.getRight(),
                                itemView.getBottom()
                        );
                        canvas.drawRect(drawArea, paint);
                    } else {
                        // Icon size comes from row height: for a 90 px row the margin is 30, so
                        // the icon fills right-60..right-30 by top+30..bottom-30, a 30 px square,
                        // while the strip runs from right+dX (dX is negative on a leftward swipe)
                        // to the right edge.
                        final float iconMargin = ((float) itemView.getBottom() - itemView.getTop()) / 3f;

                        paint.setColor(listView.getResources().getColor(R.color.accent, null));
                        canvas.drawRect(new RectF(
                                itemView.getRight() + dX,
                                itemView.getTop(),
                                itemView.getRight(),
                                itemView.getBottom()
                        ), paint);

                        // Decoded on every drawn frame and scaled to the target rectangle, since
                        // the source rect is null.
                        final Bitmap icon = BitmapFactory.decodeResource(listView.getResources(), R.mipmap.delete_swipe);
                        canvas.drawBitmap(icon, null, new RectF(
                                itemView.getRight() - 2.0f * iconMargin,
                                itemView.getTop() + iconMargin,
                                itemView.getRight() - iconMargin,
                                itemView.getBottom() - iconMargin
                        ), paint);
                    }

                    // Runs after the background so the row is drawn over the strip at its
                    // translated position.
                    super.onChildDraw(canvas, listView, holder, dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDraw(canvas, listView, holder, dX, dY, actionState, isCurrentlyActive);
                }
            }
            default -> {
                // 1: the item is being swiped
                if (actionState == 1) {
                    final View itemView = holder.itemView;
                    final Paint paint = swipePaint;
                    if (dX == 0 && !isCurrentlyActive) {
                        final RectF drawArea = new RectF(
                                itemView.getRight() + dX,
                                itemView.getTop(),
                                itemView.getRight(),
                                itemView.getBottom()
                        );
                        canvas.drawRect(drawArea, paint);
                    } else {
                        final float iconMargin = ((float) itemView.getBottom() - itemView.getTop()) / 3f;

                        paint.setColor(listView.getResources().getColor(R.color.accent, null));
                        canvas.drawRect(new RectF(
                                itemView.getRight() + dX,
                                itemView.getTop(),
                                itemView.getRight(),
                                itemView.getBottom()
                        ), paint);

                        final Bitmap icon = BitmapFactory.decodeResource(listView.getResources(), R.mipmap.delete_swipe);
                        canvas.drawBitmap(icon, null, new RectF(
                                itemView.getRight() - 2.0f * iconMargin,
                                itemView.getTop() + iconMargin,
                                itemView.getRight() - iconMargin,
                                itemView.getBottom() - iconMargin
                        ), paint);
                    }

                    super.onChildDraw(canvas, listView, holder, dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDraw(canvas, listView, holder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        }
    }

    /**
     * Refuses moves across view types; otherwise gives a 22 ms haptic tick, asks the adapter to
     * move the item from source to target position, and returns true so the caller treats the move
     * as done.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView.ViewHolder src, @NonNull RecyclerView.ViewHolder trg) {
        switch (mode) {
            case 0 -> {
                // items can only be moved onto items of the same view type
                if (src.viewType != trg.viewType) {
                    return false;
                }
                if (vibrator != null)
                    vibrator.vibrate(VibrationEffect.createOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE));
                ((PlaylistAdapter) callback).onItemMove(src.getPosition(), trg.getPosition());
                return true;
            }
            default -> {
                // items can only be moved onto items of the same view type
                if (src.viewType != trg.viewType) {
                    return false;
                }
                if (vibrator != null)
                    vibrator.vibrate(VibrationEffect.createOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE));
                callback.onItemMove(src.getPosition(), trg.getPosition());
                return true;
            }
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder holder) {
        switch (mode) {
            case 0 -> ((PlaylistAdapter) callback).onItemSwiped(holder.getPosition());
            default -> callback.onItemSwiped(holder.getPosition());
        }
    }

    /**
     * Tints an AddFilesViewHolder with red_22 once a drag or swipe starts; the idle call (state
     * 0), where holder may be null, changes nothing, and clearView later restores the transparent
     * background.
     */
    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder holder, int actionState) {
        switch (mode) {
            case 0 -> {
                // 0: idle
                if (actionState != 0 && holder instanceof AddFilesViewHolder) {
                    ((AddFilesViewHolder) holder).itemView.setBackgroundResource(R.color.red_22);
                }
            }
            default -> {
                // 0: idle
                if (actionState != 0 && holder instanceof AddFilesViewHolder) {
                    ((AddFilesViewHolder) holder).itemView.setBackgroundResource(R.color.red_22);
                }
            }
        }
    }

}
