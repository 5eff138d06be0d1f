/*
 * Gives the main list its touch gestures through RecyclerView's ItemTouchHelper, switching on the
 * shared Utils.bInEdit flag alone: in edit mode a long press starts a drag, otherwise a row can be
 * swiped towards the start to dismiss it. getMovementFlags narrows the directions by layout and
 * mode, onMove and onSwiped hand adapter positions to the ItemTouchHelperAdapter so its data
 * follows each gesture, and onChildDraw paints a red delete background behind a swiped row.
 * onSelectedChanged and clearView bracket each gesture, letting an ItemTouchHelperHolder highlight
 * the row when it is picked up and reset it when released.
 */
package frontier.sonostube.ItemTouchHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

// Drag and swipe handling for the main list
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Alpha written back onto each row in clearView when its gesture finishes.
     */
    private static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * Reused for every swipe frame; its color is set to red before the background rectangle is
     * drawn.
     */
    private Paint paint;
    /**
     * Can be null, which is why onMove tests it before each vibration.
     */
    private Vibrator vibrator;


    /**
     * Only the vibrator service is taken from the activity; the adapter is kept to receive every
     * move and dismissal.
     */
    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter,
                                   MainActivity contex ) {
        mAdapter = adapter;
        paint = new Paint();
        // #1 Grab the vibrator for feedback while moving
        vibrator = (Vibrator)contex.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Drag and swipe are exclusive here, since both enable methods read the same flag with
     * opposite results.
     */
    @Override
    public boolean isLongPressDragEnabled()
    {
        // Long press dragging is only used in edit mode
        return Utils.bInEdit;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is only used outside of edit mode
        return !Utils.bInEdit;
    }

    /**
     * Called for each row the user touches; the enable methods decide whether a gesture may start,
     * these flags decide which directions it may take.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder vh) {

        int dragFlags   ;
        int swipeFlags  ;

        RecyclerView.LayoutManager manager= recyclerView.getLayoutManager();

        // Grid layouts allow dragging in all four directions and disable swiping entirely.
        if (manager instanceof GridLayoutManager) {

            // we shall move and jump in all directions
            final int dragFlagsGrid = ItemTouchHelper.DOWN  |
                    ItemTouchHelper.UP    |
                    ItemTouchHelper.LEFT  |
                    ItemTouchHelper.RIGHT;

            final int swipeFlagsGrid = 0;

            dragFlags = dragFlagsGrid;
            swipeFlags = swipeFlagsGrid;
        }
        else
        {
            // Linear layouts in edit mode allow only vertical reordering, matching long-press
            // dragging being on.
            if (Utils.bInEdit)
            {

                // #2 In edit mode items are only moved up and down
                final int dragFlagsLinear = ItemTouchHelper.DOWN |
                        ItemTouchHelper.UP;

                final int swipeFlagsLinear = 0;

                dragFlags = dragFlagsLinear;
                swipeFlags = swipeFlagsLinear;
            }
            else
            {

                // Outside edit mode items are only dismissed by swiping
                final int dragFlagsLinear = 0;

                // START points leftwards in a left-to-right layout, so onChildDraw receives
                // negative dX for this swipe.
                final int swipeFlagsLinear = ItemTouchHelper.START; // =  dismiss -> right to left

                dragFlags = dragFlagsLinear;
                swipeFlags = swipeFlagsLinear;
            }
        }

        // makeMovementFlags combines the two sets of flags into the one int ItemTouchHelper reads.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target)
    {
        // A row may only be dropped on a row of the same view type; false leaves data and vibrator
        // untouched.
        if (source.getItemViewType() != target.getItemViewType())
        {
            return false;
        }

        // #3 So, we may move now and gratify the user with some feedback..like feelable feedback.
        if (vibrator != null)
            vibrator.vibrate(22);

        // #4 Make sure the adapter (aka. the lists) is in sync with out movement
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        // Returning true confirms the move, so ItemTouchHelper treats the target position as the
        // row's new place.
        return true;
    }

    /**
     * Called once a START swipe completes; the direction is not needed because only START can
     * occur.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        // #5 And the very same like moving: synch data
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipes get the red background; every other action state falls through to the plain
        // base drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            // After a cancelled swipe the row has returned to dX 0 and the finger is up, so there
            // is no strip to fill.
            boolean isCancelled = dX == 0 && !isCurrentlyActive;

            if (isCancelled)
            {
                // With dX at 0 the left and right sides coincide, so this rectangle covers no
                // area.
                canvas.drawRect(itemView.getRight() + dX,
                                itemView.getTop(),
                                itemView.getRight(),
                                itemView.getBottom(),
                                paint);
            }
            else {
                // The icon is a square one third of the row height: for a 120 px row this is 40,
                // giving an icon from 80 to 40 px left of the right edge and 40 px below the top
                // and above the bottom.
                float thereThirdOfContentHeight = ((float)itemView.getBottom() - itemView.getTop()) / 3.0f;
                paint.setColor(Color.parseColor("#E62117"));
                // Spans the uncovered strip between the moved row and the original right edge:
                // right 720 with dX -300 gives x from 420 to 720.
                RectF rectF = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(),
                                        itemView.getBottom());

                canvas.drawRect(rectF, paint);
                // The delete icon is decoded from resources on every frame of the swipe.
                Bitmap bmp = BitmapFactory.decodeResource(recyclerView.getResources( ),R.mipmap.delete_swipe);
                canvas.drawBitmap(bmp,
                                  null,
                                  new RectF(itemView.getRight() - thereThirdOfContentHeight  * 2.0f,
                                            itemView.getTop() + thereThirdOfContentHeight,
                                            itemView.getRight() - thereThirdOfContentHeight,
                                            itemView.getBottom() - thereThirdOfContentHeight),
                                  paint);
            }

            // The base call translates the row by dX after the background is drawn, so the row
            // slides over it.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState,
                              isCurrentlyActive);

        }
        else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState,
                              isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A non-idle state means a drag or swipe has just picked up this holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperHolder) {
                ItemTouchHelperHolder itemViewHolder = (ItemTouchHelperHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Base cleanup runs first; the alpha reset and holder callback then undo any visual change
        // from the gesture.
        super.clearView(recyclerView, viewHolder);
        // #6 Finish...
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        // Holders without the interface keep whatever look the base cleanup leaves besides the
        // alpha reset.
        if (viewHolder instanceof ItemTouchHelperHolder) {
            ItemTouchHelperHolder itemViewHolder = (ItemTouchHelperHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
