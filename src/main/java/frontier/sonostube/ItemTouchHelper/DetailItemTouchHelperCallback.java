/*
 * Gives the detail list its touch gestures through RecyclerView's ItemTouchHelper. In the queue
 * list mode, edit mode allows long-press dragging and, outside edit mode, swiping an item towards
 * the start dismisses it. The enable methods read the shared Utils flags, getMovementFlags picks
 * the allowed directions, and onMove and onSwiped pass adapter positions to the
 * ItemTouchHelperAdapter so the data follows the gesture. onChildDraw paints a red strip with a
 * delete icon behind a swiped row, while onSelectedChanged and clearView let an
 * ItemTouchHelperHolder mark and unmark the touched row.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

// Drag and swipe handling for the detail list
public class DetailItemTouchHelperCallback extends ItemTouchHelper.Callback {
	
	/**
	 * Opacity given back to each row in clearView once its gesture ends.
	 */
	private static final float ALPHA_FULL = 1.0F;
	private final ItemTouchHelperAdapter mAdapter;
	/**
	 * One Paint reused by every onChildDraw call; it is turned red before the swipe background is
	 * painted.
	 */
	private Paint paint;
	/**
	 * May be null; onMove checks it before vibrating.
	 */
	private Vibrator vibrator;

	/**
	 * The activity is used only to look up the vibrator service.
	 */
	public DetailItemTouchHelperCallback( ItemTouchHelperAdapter adapter, 
										  MainActivity contex)
	{
		mAdapter = adapter;
		paint = new Paint( );
		// #1 Grab the vibrator for feedback while moving
		vibrator = (Vibrator) contex.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public boolean isLongPressDragEnabled()
	{
		// Long press dragging is only used while editing the queue
		return ( (Utils.bInEditDetail) && (Utils.selListMode == Utils.ListMode.Queue) );
	}
	
	@Override
	public boolean isItemViewSwipeEnabled()
	{
		// Swiping is only used for the queue outside of edit mode
		return ( (! Utils.bInEditDetail) && (Utils.selListMode == Utils.ListMode.Queue) );
	}
	
	/**
	 * Whether a drag or swipe may start at all is decided by the two enable methods above; these
	 * flags only narrow the directions a touched row may take.
	 */
	@Override
	public int getMovementFlags( RecyclerView recyclerView,
								 RecyclerView.ViewHolder vh )
	{
		int dragFlags;
		int swipeFlags;
		
		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager( );
		
		// Grid rows can be dragged in four directions but never swiped.
		if( manager instanceof GridLayoutManager )
		{
			// we shall move and jump in all directions
			final int dragFlagsGrid = ItemTouchHelper.DOWN  |
									  ItemTouchHelper.UP	|
									  ItemTouchHelper.LEFT	|
									  ItemTouchHelper.RIGHT;
			
			final int swipeFlagsGrid = 0;
			
			dragFlags = dragFlagsGrid;
			swipeFlags = swipeFlagsGrid;
		}
		else
		{
			if( Utils.bInEditDetail )
			{
				// #2 In edit mode items are only moved up and down
				final int dragFlagsLinear = 	ItemTouchHelper.DOWN |
												ItemTouchHelper.UP;
				
				final int swipeFlagsLinear = 0;
				
				dragFlags = dragFlagsLinear;
				swipeFlags = swipeFlagsLinear;
			}
			else
				{
				// Outside edit mode items are only dismissed by swiping
				final int dragFlagsLinear = 0;
				
				// START is leftwards in a left-to-right layout, so dX in onChildDraw is negative
				// while this swipe runs.
				final int swipeFlagsLinear = ItemTouchHelper.START; // =  dismiss -> right to left
				
				dragFlags = dragFlagsLinear;
				swipeFlags = swipeFlagsLinear;
			}
		}

		// Packs drag and swipe flags into the single int that ItemTouchHelper expects.
		return makeMovementFlags( dragFlags, swipeFlags );
	}

	@Override
	public boolean onMove( RecyclerView recyclerView,
						   RecyclerView.ViewHolder source,
						   RecyclerView.ViewHolder target )
	{
		// Rows of different view types never trade places; returning false skips both the
		// vibration and the adapter call.
		if( source.getItemViewType( ) != target.getItemViewType( ) )
			return false;
		
		// #3 So, we may move now and gratify the user with some feedback..like feelable feedback.
		if( vibrator != null )
			vibrator.vibrate( 22 );
		
		// #4 Make sure the adapter (aka. the lists) is in sync with out movement
		mAdapter.onItemMove( source.getAdapterPosition( ), target.getAdapterPosition( ) );
		
		// true tells ItemTouchHelper the move was accepted, so the drag continues from the target
		// position.
		return true;
	}
	
	/**
	 * Only START swipes are enabled, so direction is not examined; the adapter decides what
	 * dismissing this position means.
	 */
	@Override
	public void onSwiped( RecyclerView.ViewHolder viewHolder, int direction )
	{
		// #5 And the very same like moving: synch data
		mAdapter.onItemDismiss( viewHolder.getAdapterPosition( ) );
	}
	
	@Override
	public void onChildDraw( Canvas canvas,
							 RecyclerView recyclerView,
							 RecyclerView.ViewHolder viewHolder,
							 float dX,
							 float dY,
							 int actionState,
							 boolean isCurrentlyActive )
	{
		// Custom drawing happens only during swipes; drags and other states get the default
		// drawing in the else branch.
		if( actionState == ItemTouchHelper.ACTION_STATE_SWIPE ) {
			View itemView = viewHolder.itemView;
			// A released swipe that has slid back into place reports dX of 0 while no longer
			// active.
			boolean isCancelled = dX == 0 && !isCurrentlyActive;
			
			if( isCancelled ) {
				// With dX at 0 this rectangle runs from the right edge to the right edge, so it
				// has zero width.
				canvas.drawRect( itemView.getRight( ) + dX,
								 itemView.getTop( ),
								 itemView.getRight( ),
								 itemView.getBottom( ),
								 paint );
			}
			else {
				// The icon is sized from the row height: a row 90 px tall gives 30, so the icon is
				// a 30 by 30 square from 60 to 30 px left of the right edge and 30 px in from top
				// and bottom.
				float thereThirdOfContentHeight = ( (float) itemView.getBottom( ) - itemView.getTop( ) ) / 3.0F;
				paint.setColor( Color.parseColor( "#E62117" ) );
				// Covers the strip uncovered by the sliding row: with right at 1080 and dX at
				// -200, x runs from 880 to 1080.
				RectF rectF = new RectF( itemView.getRight( ) + dX,
										 itemView.getTop( ),
										 itemView.getRight( ),
										 itemView.getBottom( ) );

				canvas.drawRect( rectF, paint );
				Bitmap bmp = BitmapFactory.decodeResource( recyclerView.getResources( ), R.mipmap.delete_swipe );
				canvas.drawBitmap( bmp ,
								   null,
								   new RectF( itemView.getRight( ) - thereThirdOfContentHeight * 2.0F,
											  itemView.getTop( ) + thereThirdOfContentHeight,
											  itemView.getRight( ) - thereThirdOfContentHeight,
											  itemView.getBottom( ) - thereThirdOfContentHeight ),
								   paint );
			}
			
			// The base class then shifts the row by dX so it slides over the painted background.
			super.onChildDraw( canvas,
							   recyclerView,
							   viewHolder,
							   dX,
							   dY,
							   actionState,
							   isCurrentlyActive );
		}
		else {
			super.onChildDraw( canvas,
							   recyclerView,
							   viewHolder,
							   dX,
							   dY,
							   actionState,
							   isCurrentlyActive );
		}
	}

	@Override
	public void onSelectedChanged( RecyclerView.ViewHolder viewHolder, int actionState )
	{
		// Any non-idle state means a drag or swipe has just begun on this holder.
		if( actionState != ItemTouchHelper.ACTION_STATE_IDLE )
		{
			if( viewHolder instanceof ItemTouchHelperHolder )
			{
				ItemTouchHelperHolder itemViewHolder = (ItemTouchHelperHolder) viewHolder;
				itemViewHolder.onItemSelected( );
			}
		}
		
		super.onSelectedChanged( viewHolder, actionState );
	}
	
	@Override
	public void clearView( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder )
	{
		// The base class resets its own state first; the alpha and holder callback then restore
		// the row's look.
		super.clearView( recyclerView, viewHolder );
		// #6 Finish...
		viewHolder.itemView.setAlpha( ALPHA_FULL );

		// Holders not implementing the interface only get their alpha reset.
		if( viewHolder instanceof ItemTouchHelperHolder )
		{
			ItemTouchHelperHolder itemViewHolder = (ItemTouchHelperHolder) viewHolder;
			itemViewHolder.onItemClear( );
		}
	}
}
