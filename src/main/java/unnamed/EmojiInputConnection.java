/*
 * Input connection wrapper for a TextView that, once emoji support is loaded, writes the emoji
 * metadata version into the editor extras and gives emoji-aware deletion the first chance at
 * delete requests. Deletes go to Allocator.handleDelete on the view's Editable, and only when it
 * returns false does the wrapped connection perform the deletion.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final TextView editor;
    public final Authenticator inputHelper;

    public EmojiInputConnection(EditorInfo editorInfo, InputConnection inputConnection, TextView textView) {
        // Passing false makes the wrapper non-mutable, so its target connection stays fixed.
        super(inputConnection, false);
        Authenticator authenticator = new Authenticator((byte) 21);
        this.editor = textView;
        this.inputHelper = authenticator;
        if (EmojiCompat.instance != null) {
            EmojiCompat emojiCompat = EmojiCompat.get();
            // Without an instance, or with a load state other than 1, the extras are left
            // untouched.
            if (emojiCompat.getLoadState() != 1) {
                return;
            }
            if (editorInfo != null) {
                // Extras may be null on a fresh EditorInfo, so a Bundle is created before anything
                // is written.
                if (editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }
                BillingHelper billingHelper = emojiCompat.holder;
                billingHelper.getClass();
                BaseBundle baseBundle = editorInfo.extras;
                ActionModeListener actionModeListener = (ActionModeListener) billingHelper.listenerCache;
                MetadataLayout metadataLayout = (MetadataLayout) actionModeListener.metadata;
                // __offset returns 0 when the table lacks field 4, and version 0 is then written;
                // otherwise the int is read at the table position plus that offset.
                int __offset = metadataLayout.__offset(4);
                baseBundle.putInt("android.support.text.emoji.emojiCompat_metadataVersion", __offset != 0 ? metadataLayout.buffer.getInt(__offset + metadataLayout.position) : 0);
                editorInfo.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean deleteSurroundingText(int i, int i2) {
        Editable editableText = this.editor.getEditableText();
        this.inputHelper.getClass();
        // The final false makes the counts char lengths; the code-point variant below passes true.
        return Allocator.handleDelete(this, editableText, i, i2, false) || super.deleteSurroundingText(i, i2);
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean deleteSurroundingTextInCodePoints(int i, int i2) {
        Editable editableText = this.editor.getEditableText();
        this.inputHelper.getClass();
        return Allocator.handleDelete(this, editableText, i, i2, true) || super.deleteSurroundingTextInCodePoints(i, i2);
    }
}
