/*
 * Exercises the info page's lifetime-unlock rows on MainActivity, first with no billing service
 * and then with TestPlayStore bound as the Play Store's billing binder. start sets the device id,
 * registers and binds the store when one is given, binds the UPnP service, opens the main page and
 * switches to the info tab. The price arrives through background work, so each test waits on
 * Utils.priceLabel before clicking a row. Outcomes are read from Utils flags, shared preferences,
 * dialogs, toasts, the store's acknowledged list and Firestore documents keyed by device id.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.play_billing.zzd;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosUpnpService;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The lifetime unlock on the info page: buying it and restoring it, with no store and with a store the test plays. */
@RunWith(RobolectricTestRunner.class)
public class BillingUtilityTest {
    /**
     * The product id the store lists; purchase records and the discount product id are built from
     * it.
     */
    private static final String SKU = "frontier.sonostube.functions";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;

    /** The app's web hosts point at the stand-ins (the start's speed test and config read reach no real host). */
    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start(true);
    }

    @After
    public void stopStandIns() {
        standIns.close();
    }

    /**
     * What the Play Store's billing service answers the billing library (its binder interface): the unlock for sale
     * at $4.99, or $2.99 to owners of the sister app; the purchases this account owns, none until the test buys one.
     */
    static class TestPlayStore extends Binder implements zzd {
        /**
         * Purchase JSON strings the account owns; empty until the paying checkout adds one, and
         * every purchases reply is built from it.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * Tokens passed to zzd, in call order; the paying test expects token-1 first.
         */
        final ArrayList<String> acknowledged = new ArrayList<>();

        TestPlayStore() {
            // Registers this object under the billing service descriptor, so queryLocalInterface
            // for that descriptor returns this object itself.
            attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        }

        /**
         * One unacknowledged purchase of SKU with the given token; the test stores it in owned and
         * also returns it as the checkout's purchase data, so the two agree.
         */
        static String purchase(String token) {
            return "{\"orderId\":\"GPA.0001\",\"packageName\":\"frontier.sonostube\",\"productId\":\"" + SKU
                    + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}";
        }

        private static Bundle ok() {
            Bundle bundle = new Bundle();
            // RESPONSE_CODE 0 marks a successful reply; every reply below starts from this bundle.
            bundle.putInt("RESPONSE_CODE", 0);
            return bundle;
        }

        private Bundle purchases() {
            Bundle bundle = ok();
            ArrayList<String> skus = new ArrayList<>(), signatures = new ArrayList<>();
            // The three lists are parallel, one SKU and one signature per owned record, so an
            // empty owned gives three empty lists.
            for (String json : owned) { skus.add(SKU); signatures.add("signature"); }
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        private static Bundle skuDetails() {
            Bundle bundle = ok();
            ArrayList<String> details = new ArrayList<>();
            // The micros figure is the price with its dot removed and four zeros added: 4.99
            // becomes 499, then 4990000.
            for (String[] sku : new String[][] {{SKU, "4.99"}, {SKU + ".discount", "2.99"}})
                details.add("{\"productId\":\"" + sku[0] + "\",\"type\":\"inapp\",\"price\":\"$" + sku[1] + "\",\"price_amount_micros\":"
                        + sku[1].replace(".", "") + "0000,\"price_currency_code\":\"USD\",\"title\":\"Functions\",\"description\":\"Lifetime unlock\"}");
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        private Bundle buyIntent() {
            Bundle bundle = ok();
            // The test does not fulfil this checkout; it reads the intent the proxy activity
            // starts and answers it with receiveResult.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.checkout"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override public IBinder asBinder() { return this; }
        /**
         * Every int-returning call reports 0; the Bundle calls return one of four replies: ok, a
         * buy intent, the owned purchases or the product details.
         */
        @Override public int zza(int v, String p, String t) { return 0; }
        @Override public int zzb(int v, String p, String type) { return 0; }
        @Override public int zzc(int v, String p, String type, Bundle b) { return 0; }
        /**
         * The only call that records its input: the token lands in acknowledged, which the paying
         * test checks.
         */
        @Override public Bundle zzd(int v, String p, String token, Bundle b) { acknowledged.add(token); return ok(); }
        @Override public Bundle zze(int v, String p, String t, Bundle b) { return ok(); }
        @Override public Bundle zzf(int v, String p, String sku, String type, String payload) { return buyIntent(); }
        @Override public Bundle zzg(int v, String p, String sku, String type, String payload, Bundle b) { return buyIntent(); }
        @Override public Bundle zzh(int v, String p, String type, String token, Bundle b) { return purchases(); }
        @Override public Bundle zzi(int v, String p, String type, String token) { return purchases(); }
        @Override public Bundle zzj(int v, String p, String type, String token, Bundle b) { return purchases(); }
        @Override public Bundle zzk(int v, String p, String type, Bundle b) { return skuDetails(); }
        @Override public Bundle zzl(int v, String p, String type, Bundle b, Bundle e) { return skuDetails(); }
        @Override public Bundle zzm(int v, String p, String sku, String type, Bundle b) { return ok(); }
    }

    /** The main page on a device with this id, with the Play Store's billing service installed when a store is given. */
    private MainActivity start(String deviceId, TestPlayStore store) {
        // Each test uses its own ANDROID_ID, which is also the Firestore document id, so
        // device-collection documents from one test do not match another's device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // Cleared so the tests can wait until the page fills in a fresh label.
        Utils.priceLabel = "";
        if (store != null) {
            // Without this block the bind finds no billing service and the page ends in its
            // unavailable state, as in the no-store test.
            ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
            String bind = "com.android.vending.billing.InAppBillingService.BIND";
            shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter(bind));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(bind).setPackage(billing.getPackageName()).setComponent(billing), billing, store);
        }
        // Gives the page's bind to SonosUpnpService a binder to receive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SonosUpnpService.class),
                Robolectric.setupService(SonosUpnpService.class).onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectInfo();
        // Runs the posted tab change so the unlock, restore and price views exist for
        // findViewById.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 s, idling the main looper 10 ms per round so callbacks posted from
        // background work run; it returns quietly on timeout, leaving the next assertion to fail.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private static String dialogText() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed, which click treats as
        // still waiting.
        return dialog == null || !dialog.isShowing() ? null : dialog.getContentView().getText().toString();
    }

    private static boolean documentExists(String collection, String id) {
        // getResult is read at once, so the Task must already be complete when get returns;
        // callers use it after the activation has been awaited.
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().exists();
    }

    private void click(MainActivity main, int row) throws InterruptedException {
        // Resetting first makes the wait end on this click's own dialog or toast, not one left
        // over from an earlier click.
        ShadowDialog.reset();
        ShadowToast.reset();
        main.findViewById(row).performClick();
        await(() -> dialogText() != null || ShadowToast.shownToastCount() > 0);
    }

    private String priceShown(MainActivity main) {
        return ((TextView) main.findViewById(R.id.price)).getText().toString();
    }

    @Test
    public void withNoStoreTheUnlockStaysLockedAndThePageSaysWhy() throws Exception {
        MainActivity main = start("0a1b2c3d4e5f6071", null);
        // With no store the label is still set, to the unavailable text, which is what this waits
        // for.
        await(() -> !Utils.priceLabel.isEmpty());
        assertEquals(app.getString(R.string.sonostube_unavailable), priceShown(main));

        // No Google Play services: the purchase names the missing store.
        click(main, R.id.activate_container);
        assertEquals(app.getString(R.string.sonostube_google_not_supported), dialogText());
        // Play services but no Play Store answering: the restore cannot reach it.
        Utils.bGooglePlayService = true;
        // Only the flag changed: the restore now gets past the Play services check and fails at
        // billing setup instead.
        click(main, R.id.restore_container);
        assertEquals(app.getString(R.string.sonostube_initialize_bill), dialogText());
        assertFalse(Utils.activated);
        assertFalse(Utils.sharedPref.getBoolean(app.getString(R.string.key_activated), false));
    }

    @Test
    public void theTestStoreSellsTheUnlockAfterACancelledCheckout() throws Exception {
        TestPlayStore store = new TestPlayStore();
        String device = "1b2c3d4e5f607182";
        MainActivity main = start(device, store);
        // No sister-app document exists for this device, so the full price is expected, not the
        // discount.
        await(() -> "$4.99".equals(Utils.priceLabel));
        assertEquals("$4.99", priceShown(main));
        Utils.bGooglePlayService = true;

        // The first round cancels and must leave the app locked; the second pays, showing the
        // button still works after a cancel.
        for (boolean pay : new boolean[] {false, true}) {
            main.findViewById(R.id.activate_container).performClick();
            ShadowLooper.idleMainLooper();
            // The click starts the billing library's ProxyBillingActivity; building it from that
            // started intent makes it start the checkout read below.
            ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            Intent checkout = shadowOf(proxy).getNextStartedActivityForResult().intent;
            Intent result = new Intent().putExtra("RESPONSE_CODE", pay ? 0 : 1);
            if (pay) {
                // Added before answering, so later purchase queries return it as well as the
                // checkout result.
                store.owned.add(TestPlayStore.purchase("token-1"));
                result.putExtra("INAPP_PURCHASE_DATA", store.owned.get(0)).putExtra("INAPP_DATA_SIGNATURE", "signature");
            }
            shadowOf(proxy).receiveResult(checkout, pay ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            // Activation after payment runs through background work and is awaited; a cancel only
            // needs one looper pass.
            if (pay) await(() -> Utils.activated);
            else ShadowLooper.idleMainLooper();
            assertEquals(pay, Utils.activated);
        }
        assertEquals(app.getString(R.string.sonostube_unlocked), priceShown(main));
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_activated), false));
        // Activation wrote the device id to this collection, which a later restore looks up.
        assertTrue(documentExists("SonosTubeAndroidDeviceId", device));
        assertEquals("token-1", store.acknowledged.get(0));
    }

    @Test
    public void restoreOffersTheEmailWhenNothingIsFoundAndFindsAPurchaseKeptUnderTheDeviceId() throws Exception {
        String device = "2c3d4e5f60718293";
        MainActivity main = start(device, new TestPlayStore());
        await(() -> "$4.99".equals(Utils.priceLabel));
        Utils.bGooglePlayService = true;

        // With owned empty and no device document, restore finds nothing and shows both a toast
        // and a dialog offering email.
        click(main, R.id.restore_container);
        assertEquals(app.getString(R.string.sonostube_no_purchases), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.sonostube_purchases_problem), dialogText());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button starts an intent that wraps the mail intent in EXTRA_INTENT; the
        // mail's body carries the device id.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("payments@store.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device ID: " + device));
        assertFalse(Utils.activated);

        // Bought on this device before the app was installed again: the store's account has nothing, the device
        // list has the device.
        FirebaseFirestore.getInstance().collection("SonosTubeAndroidDeviceId").document(device).set(new HashMap<>(), SetOptions.merge());
        // The store still owns nothing, so this restore can succeed only through the device
        // document just written.
        click(main, R.id.restore_container);
        assertEquals(app.getString(R.string.sonostube_purchases_restored), ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.activated);
        assertEquals(app.getString(R.string.sonostube_unlocked), priceShown(main));
    }

    @Test
    public void anOwnerOfTheSisterAppIsOfferedTheDiscount() throws Exception {
        String device = "3d4e5f6071829304";
        // Written before the page starts, so the price fetch picks the discount product and sets
        // the saved sister-app flag.
        FirebaseFirestore.getInstance().collection("SonosWebsAndroidDeviceId").document(device).set(new HashMap<>(), SetOptions.merge());
        MainActivity main = start(device, new TestPlayStore());
        await(() -> "$2.99".equals(Utils.priceLabel));
        assertEquals("$2.99", priceShown(main));
        assertTrue(Utils.sharedPref.getBoolean(app.getString(R.string.key_activated_sonoswebs), false));
        // Owning the sister app lowers the price but does not unlock this app.
        assertFalse(Utils.activated);
    }
}
