/*
 * Holds the three views of one lang_item row, looked up once in the constructor, with the key and
 * translation text set to the shared regular font; LangAdapter reads these fields on each bind and
 * swaps the stored text watcher.
 */
package frontier.sonostube.Lang;

import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

class LangHolder extends RecyclerView.ViewHolder
{
	final TextView tvEng;
	final EditText etLang;
	final CheckBox cbLang;
	// watcher currently attached to etLang
	TextWatcher textWatcher;

	LangHolder( final View itemView )
	{
		super( itemView );

		tvEng = itemView.findViewById( R.id.lang_item_eng );
		etLang = itemView.findViewById( R.id.lang_item_edit );
		cbLang = itemView.findViewById( R.id.lang_item_checkbox );

		tvEng.setTypeface( Utils.regularPanton );
		etLang.setTypeface( Utils.regularPanton );

	}
}
