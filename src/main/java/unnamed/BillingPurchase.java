/*
 * Wraps a purchase payload string and its signature, parsing the payload once into a JSONObject at
 * construction so the accessors read fields from it, while equality, hashing and toString use the
 * raw strings.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingPurchase {
   public final String originalJson;
   public final String signature;
   public final JSONObject parsedJson;

   public BillingPurchase(String purchasePayload, String signature) throws JSONException {
      this.originalJson = purchasePayload;
      this.signature = signature;
      // A payload that is not a JSON object makes the constructor throw JSONException, so no
      // instance exists without parsedJson.
      this.parsedJson = new JSONObject(purchasePayload);
   }

   public final int getPurchaseState() {
      // A missing purchaseState defaults to 1. Only a raw value of 4 maps to 2; every other value,
      // e.g. 0 or 1, maps to 1.
      int rawState = this.parsedJson.optInt("purchaseState", 1);
      int state;
      if (rawState != 4) {
         state = 1;
      } else {
         state = 2;
      }

      return state;
   }

   public final ArrayList getProductIds() {
      ArrayList productIds = new ArrayList();
      JSONObject json = this.parsedJson;
      // productIds wins over productId: if productIds is present but not an array, the list comes
      // back empty and productId is not read.
      if (json.has("productIds")) {
         JSONArray array = json.optJSONArray("productIds");
         if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
               productIds.add(array.optString(i));
            }
         }
      } else if (json.has("productId")) {
         productIds.add(json.optString("productId"));
      }

      return productIds;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof BillingPurchase)) {
         return false;
      }
      BillingPurchase purchase = (BillingPurchase) other;
      return TextUtils.equals(this.originalJson, purchase.originalJson)
            && TextUtils.equals(this.signature, purchase.signature);
   }

   @Override
   public final int hashCode() {
      // Uses only originalJson, which stays consistent with equals because equal purchases always
      // share originalJson.
      return this.originalJson.hashCode();
   }

   @Override
   public final String toString() {
      return "Purchase. Json: ".concat(String.valueOf(this.originalJson));
   }
}
