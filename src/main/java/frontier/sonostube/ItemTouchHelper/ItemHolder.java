package frontier.sonostube.ItemTouchHelper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

// ViewHolder that reacts to ItemTouchHelper: sets a selection
// color and resets it again when the touch interaction ends
public class ItemHolder extends RecyclerView.ViewHolder implements ItemTouchHelperHolder
{
	
	public ItemHolder( View itemView )
	{
		super( itemView );
	}
	
	@Override
	public void onItemSelected( )
	{
		// The row is tinted red while it is being dragged or swiped.
		itemView.setBackgroundResource( R.color.red_22 );
	}
	
	@Override
	public void onItemClear( )
	{
		// 0 is fully transparent, so any earlier background is removed rather than restored.
		itemView.setBackgroundColor( 0 );
	}
}
