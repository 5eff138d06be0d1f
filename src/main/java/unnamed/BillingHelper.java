/*
 * Reads one boolean from the owner's manifest metadata; a failed cast to MainActivity or a failed
 * lookup is logged and yields false.
 */
package unnamed;

import android.content.Context;

import frontier.sonostube.Activity.MainActivity;

public final class BillingHelper {
   public volatile Object clientCache;
   public volatile Object listenerCache;
   public final Object owner;

   public BillingHelper(Object owner) {
      this.owner = owner;
   }

   public final boolean isTestingOverridesEnabled() {
      try {
         Context context = (MainActivity) this.owner;
         // 128 is PackageManager.GET_META_DATA, needed for metaData to be filled; a missing bundle
         // throws into the catch.
         return context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData
               .getBoolean("com.google.android.play.billingclient.enableBillingOverridesTesting", false);
      } catch (Exception e) {
         BillingLog.log("BillingClient", "Unable to retrieve metadata value for enableBillingOverridesTesting.", e);
         return false;
      }
   }
}
