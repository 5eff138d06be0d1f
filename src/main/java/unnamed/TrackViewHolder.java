/*
 * Row holder that finds the exo_text and exo_check views once at creation for reuse when binding;
 * a missing ID leaves its field null.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class TrackViewHolder extends RecyclerView.ViewHolder {
   public final View checkView;
   public final TextView textView;

   public TrackViewHolder(View view) {
      super(view);
      this.textView = (TextView)view.findViewById(R.id.exo_text);
      this.checkView = view.findViewById(R.id.exo_check);
   }
}
