package frontier.sonostube.ItemTouchHelper;

// Adapters implement this to keep their data in sync with moves and dismissals
public interface ItemTouchHelperAdapter
{
	/**
	 * Both positions are adapter positions read from the holders when the move happens.
	 */
	void onItemMove( int fromPosition, int toPosition );
	void onItemDismiss( int position );
}
