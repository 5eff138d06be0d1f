/*
 * Binds each entry of the shared Utils.curLangTrans map to a row with the key text, an editable
 * translation and a checkbox. A row's position picks its key by the map's iteration order, and
 * Utils.checkedTrans, keyed by that same position, records which rows are unlocked for editing.
 * Typing in an unlocked row writes back into curLangTrans, and unchecking restores the entry from
 * Utils.langTrans.
 */
package frontier.sonostube.Lang;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.Objects;

public class LangAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder >
{

	@Override
	public int getItemCount( ) {
		return Utils.curLangTrans.size( );
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( @NonNull final ViewGroup parent,
													   final int viewType )
	{
		final LayoutInflater li = LayoutInflater.from( parent.getContext( ) );
		final View lang_item = li.inflate(R.layout.lang_item,
				parent,
				false);

		return new LangHolder( lang_item );
	}

	@Override public int getItemViewType( int position ) {
		// Every row uses the lang_item layout, so one view type suffices.
		return 0;
	}

	@Override
	public void onBindViewHolder( final @NonNull RecyclerView.ViewHolder holder, final int position )
	{
		final LangHolder mHolder = ((LangHolder) holder);
		final TextView tvEng = mHolder.tvEng;
		final EditText etLang = mHolder.etLang;
		final CheckBox cbLang = mHolder.cbLang;

		// a recycled holder still carries the watcher of its previous item
		if( mHolder.textWatcher != null )
			etLang.removeTextChangedListener( mHolder.textWatcher );

		// Position maps to a key through keySet order; the checkbox handler below reads langTrans
		// values by the same position.
		final String key = ((String) Utils.curLangTrans.keySet( ).toArray( )[position]);
		tvEng.setText( key );
		// The old watcher was removed above, so this setText cannot write the new text under the
		// previous item's key.
		etLang.setText( Utils.curLangTrans.get( key ) );

		if( Utils.checkedTrans.containsKey( position ) ) {
			cbLang.setChecked( true );
			etLang.setEnabled( true );
		} else {
			cbLang.setChecked( false );
			etLang.setEnabled( false );
		}

		mHolder.textWatcher = new TextWatcher( ) {
			@Override public void beforeTextChanged( CharSequence s, int start, int count, int after ) {  }

			@Override public void onTextChanged( CharSequence s, int start, int before, int count ) {  }

			@Override public void afterTextChanged( Editable s ) {
				// Writes only for unlocked rows and only when the text differs, so the restoring
				// setText in the checkbox handler, made while the field is disabled, changes
				// nothing.
				if( etLang.isEnabled( ) && Utils.checkedTrans.containsKey( position ) )
					if( !Objects.equals( Utils.curLangTrans.get( key ), s.toString( ) ) )
						Utils.curLangTrans.put( key, s.toString( ) );
			}
		};
		etLang.addTextChangedListener( mHolder.textWatcher );

		cbLang.setOnClickListener( view -> {
			if( cbLang.isChecked( ) ) {
				etLang.setEnabled( true );
				// The stored langTrans value marks this position as unlocked in checkedTrans.
				Utils.checkedTrans.put( position, ((String) Utils.langTrans.values( ).toArray( )[position]) );
			}
			else {
				etLang.setEnabled( false );
				Utils.checkedTrans.remove( position );
				// Unchecking drops the edit: both the map entry and the field return to the
				// langTrans value, and the field is disabled first so the watcher ignores this
				// setText.
				Utils.curLangTrans.put( key, Utils.langTrans.get( key ) );
				etLang.setText( Utils.langTrans.get( key ) );
			}
		} );

	}
}
