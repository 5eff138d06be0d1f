/*
 * Binds one row of a RadioAdapter list and forwards taps to the adapter's SelectionListener with
 * the row's position. It passes false for a click and true for a long click. The constructor
 * registers only the click listener on the row view.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class SonosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final CompoundButton controlSwitch;
    public final RadioAdapter adapter;

    public SonosViewHolder(View view, RadioAdapter adapter) {
        super(view);
        controlSwitch = view.findViewById(R.id.md_control);
        TextView textView = view.findViewById(R.id.md_title);
        this.adapter = adapter;
        view.setOnClickListener(this);
        adapter.model.dataSource.getClass();
    }

    @Override
    public final void onClick(View v) {
        RadioAdapter adapter = this.adapter;
        SelectionListener selectionListener = adapter.selection;
        // Taps are ignored when there is no listener or when the position is -1, which is
        // RecyclerView.NO_POSITION.
        if (selectionListener != null && this.getBindingPosition() != -1) {
            adapter.model.dataSource.getClass();
            selectionListener.onSelect(v, this.getBindingPosition(), false);
        }
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        RadioAdapter radioAdapter = this.adapter;
        SelectionListener selectionListener = radioAdapter.selection;
        if (selectionListener == null || this.getBindingPosition() == -1) {
            return false;
        }
        radioAdapter.model.dataSource.getClass();
        // The listener's return value tells the view whether the long click was consumed.
        return selectionListener.onSelect(view, this.getBindingPosition(), true);
    }
}
