package frontier.sonostube.Model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class UriHelpers {
    /**
     * The file path behind a picked file's Uri: the path of a file Uri, or the file a content
     * provider names in its data column. Null when there is none (e.g. a document from a cloud
     * provider); the caller then copies the content.
     */
    public static String getFilePathForUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0) return cursor.getString(column);
            }
        } catch (RuntimeException ignored) {
            // the provider has no data column
        }
        return null;
    }
}
