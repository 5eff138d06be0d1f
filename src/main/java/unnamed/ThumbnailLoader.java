/*
 * Builds a thumbnail for one cached media entry and saves it, posting listener to
 * ThumbnailLoader2.mainHandler only when the save succeeds; either way it logs how long the work
 * took. Type 1 takes a frame through loadVideoFrame with the entry's options, and any other value
 * uses loadDocumentThumbnail. isVideo is passed to the frame loader and picks the word in the log
 * text.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

public final class ThumbnailLoader implements Runnable {
   public final BackgroundTask4 listener;
   public final boolean isVideo;
   public final CacheEntry source;
   public final Context context;
   public final int type;

   public ThumbnailLoader(CacheEntry source, int type, Context context, boolean isVideo, BackgroundTask4 listener) {
      this.source = source;
      this.type = type;
      this.context = context;
      this.isVideo = isVideo;
      this.listener = listener;
   }

   public final void run() {
      // elapsedRealtime is monotonic, so the logged duration is not affected by wall-clock
      // changes.
      long start = SystemClock.elapsedRealtime();
      CacheEntry entry = this.source;
      String uriString = entry.uri;
      Uri uri = Uri.parse(uriString);
      int kind = this.type;
      Context appContext = this.context;
      boolean video = this.isVideo;
      Bitmap bitmap;
      if (kind == 1) {
         bitmap = ThumbnailLoader2.loadVideoFrame(appContext, uri, video, entry.options);
      } else {
         bitmap = ThumbnailLoader2.loadDocumentThumbnail(appContext, uri);
      }

      String text;
      StringBuilder builder;
      ConcurrentHashMap registry;
      // A null bitmap skips saving, and a failed save is treated like no bitmap at all.
      if (bitmap != null && ThumbnailLoader2.saveThumbnail(uriString, bitmap)) {
         builder = new StringBuilder("Picture: a ");
         if (video) {
            text = "video";
         } else {
            text = "sound";
         }

         builder = builder.append(text).append("'s ");
         if (kind == 1) {
            text = "picture";
         } else {
            text = "provider thumbnail";
         }

         // Gives text such as "Picture: a video's picture, 320x180 in 42 ms".
         builder = builder.append(text).append(", ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight()).append(" in ");
         long end = SystemClock.elapsedRealtime();
         builder = builder.append(end - start).append(" ms");
         text = builder.toString();
         registry = AppRegistry.entries;
         Logger3.d(text);
         ThumbnailLoader2.mainHandler.post(this.listener);
      } else {
         // Failure is only logged, as in "Picture: none for a sound (15 ms)", and listener is not
         // posted.
         builder = new StringBuilder("Picture: none for a ");
         if (video) {
            text = "video";
         } else {
            text = "sound";
         }

         builder = builder.append(text).append(" (");
         long end = SystemClock.elapsedRealtime();
         builder = builder.append(end - start).append(" ms)");
         text = builder.toString();
         registry = AppRegistry.entries;
         Logger3.d(text);
      }
   }
}
