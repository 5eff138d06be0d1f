package frontier.sonostube.ItemTouchHelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for a drag of the given holder. Whether long press can start a drag is decided by the
 * callbacks.
 */
public interface OnStartDragListener
{
	/**
	 * Called when a view is requesting a start of a drag.
	 *
	 * @param viewHolder The holder of the view to drag.
	 */
	void onStartDrag( RecyclerView.ViewHolder viewHolder );
}
