/*
 * ContentObserver that calls owner.c() on every change, self changes included, on the handler
 * passed to the constructor. It also keeps the resolver and uri it was built with.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class SettingsChangeObserver extends ContentObserver {
   public final HdmiState owner;
   public final ContentResolver resolver;
   public final Uri uri;

   public SettingsChangeObserver(HdmiState owner, Handler handler, ContentResolver resolver, Uri uri) {
      super(handler);
      this.owner = owner;
      this.resolver = resolver;
      this.uri = uri;
   }

   public final void onChange(boolean selfChange) {
      this.owner.c();
   }
}
