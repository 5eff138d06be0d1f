package frontier.sonostube.ItemTouchHelper;

// ItemTouchHelper callbacks use this to give visual feedback on ViewHolders
public interface ItemTouchHelperHolder
{
	// called when the item gets selected for a drag or swipe, e.g. to change its color
	void onItemSelected( );
	// resets the item ui once the interaction is over
	void onItemClear( );
}
