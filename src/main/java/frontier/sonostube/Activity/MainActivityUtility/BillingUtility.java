/*
 * Unlocks the app's single paid feature through one of two stores, chosen once in the constructor
 * from Utils.billingStore. On the Google path a BillingClient connects asynchronously, loads
 * details for a full-price and a discount SKU, scans owned purchases, and then falls back to
 * Firestore device-id records to decide between unlocking, discounting or showing full price. On
 * the Amazon path this object registers as the PurchasingListener, and the queryStatus field tells
 * each purchase-updates callback whether it belongs to the startup scan or to a restore. All
 * outcomes end in shared Utils statics and shared preferences, and are forwarded to the activity's
 * infoFragment when it is attached. purchase() and restorePurchase() are the public entry points,
 * and both reuse grantPurchase, handlePurchase and the same Firestore lookups.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements both stores' listener interfaces so that one object receives Google purchase updates
 * and every Amazon response.
 */
public class BillingUtility implements PurchasesUpdatedListener, PurchasingListener {
    /**
     * Only the Amazon path assigns this. Init marks the startup scan, Purchase marks a
     * user-started buy, and Restore marks a user-started restore.
     */
    private enum QueryStatus {Init, Purchase, Restore}
    /**
     * Both stores use skuId. Only the Google path also checks skuDiscountId.
     */
    private static final String skuId = "frontier.sonostube.functions";
    private static final String skuDiscountId = "frontier.sonostube.functions.discount";
    /**
     * These are static, so details loaded by one instance are still visible to later instances.
     * purchase() and setPrice treat null as "details not loaded yet".
     */
    private static SkuDetails skuDetails = null;
    private static SkuDetails skuDiscountDetails = null;
    private final MainActivity activity;
    private QueryStatus queryStatus;
    /**
     * Stays null unless the Google store is selected, so only Google branches dereference it.
     */
    private BillingClient billingClient = null;

    public BillingUtility(MainActivity activity) {
        this.activity = activity;
        // Initializes Firebase before any FirebaseFirestore.getInstance call below or in the
        // callbacks.
        FirebaseApp.initializeApp(activity);
        if (Utils.billingStore == Utils.BillingStore.Google) {
            // The library needs enablePendingPurchases before build. setListener routes results
            // from launchBillingFlow to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            // The connection is asynchronous, so all price and purchase setup runs inside
            // onBillingSetupFinished rather than in the constructor body.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(skuId);
                    skuList.add(skuDiscountId);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    // The details query runs even when setup failed. The setup result is checked
                    // only later, at the else-if below. The lambda parameter named responseCode is
                    // actually a BillingResult.
                    billingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetail : skuDetailsList) {
                                if (skuId.equals(skuDetail.getSku())) {
                                    skuDetails = skuDetail;
                                    // The amount is in micros, meaning the price multiplied by one
                                    // million. For example, a price of 2.99 is stored as 2990000.
                                    Utils.originalPrice = skuDetail.getPriceAmountMicros();
                                    Utils.originalPriceLabel = skuDetail.getPrice();
                                    // A missing price label is turned into an empty string, so
                                    // setPrice never passes null to setPriceLabel.
                                    if (Utils.originalPriceLabel == null) {
                                        Utils.originalPriceLabel = "";
                                    }
                                } else if (skuDiscountId.equals(skuDetail.getSku())) {
                                    skuDiscountDetails = skuDetail;
                                    Utils.discountPrice = skuDetail.getPriceAmountMicros();
                                    Utils.discountPriceLabel = skuDetail.getPrice();
                                    if (Utils.discountPriceLabel == null) {
                                        Utils.discountPriceLabel = "";
                                    }
                                }
                            }
                        }

                        // An already-activated user skips the purchase scan entirely. The other
                        // app's activation is still checked so the discount flag and infoFragment
                        // stay current.
                        if (Utils.activated) {
                            setPriceLabel(activity.getString(R.string.sonostube_unlocked));
                            checkSonosWebsActivation();
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Reads owned in-app purchases without a network round trip. This is
                            // valid only because setup returned OK.
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            List<Purchase> purchases = purchasesResult.getPurchasesList();
                            if (purchases != null && !purchases.isEmpty()) {
                                for (Purchase purchase : purchases) {
                                    // Stops after the first purchase that activates the unlock.
                                    // grantPurchase sets this flag, so the same purchase is
                                    // neither granted nor acknowledged twice.
                                    if (Utils.activated) {
                                        break;
                                    }
                                    // Only the first SKU of each purchase is compared. Either
                                    // product id unlocks the same feature.
                                    if (skuId.equals(purchase.getSkus().get(0)) || skuDiscountId.equals(purchase.getSkus().get(0))) {
                                        handlePurchase(purchase);
                                    }
                                }
                            }
                            if (Utils.activated) {
                                checkSonosWebsActivation();
                            } else {
                                // Without a device id no Firestore lookup is possible, so the full
                                // price is shown.
                                if (Utils.uniDevId == null) {
                                    setPrice(false);
                                } else {
                                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                                    // A device id recorded in this collection by pushDeviceId
                                    // counts as a prior purchase. It unlocks the feature even
                                    // though the store returned no matching purchase.
                                    db.collection("SonosTubeAndroidDeviceId").document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document != null && document.exists()) {
                                                grantPurchase();
                                                checkSonosWebsActivation();
                                            } else {
                                                // If the discount flag was already set, for example
                                                // loaded from preferences, the discount price is
                                                // shown without querying Firestore again.
                                                if (Utils.activatedSonosWebs) {
                                                    setPrice(true);
                                                } else {
                                                    // The device is eligible for the discount only if
                                                    // its id exists in SonosWebsAndroidDeviceId. A hit
                                                    // is saved to preferences so later launches take the
                                                    // shortcut above.
                                                    db.collection("SonosWebsAndroidDeviceId").document(Utils.uniDevId).get()
                                                            .addOnCompleteListener((task1) -> {
                                                                if (task1.isSuccessful()) {
                                                                    DocumentSnapshot document1 = task1.getResult();
                                                                    if (document1 != null && document1.exists()) {
                                                                        Utils.activatedSonosWebs = true;
                                                                        setPrice(true);
                                                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                                        editor.putBoolean(activity.getString(R.string.key_activated_sonoswebs), Utils.activatedSonosWebs);
                                                                        editor.apply();
                                                                    } else {
                                                                        setPrice(false);
                                                                    }
                                                                } else {
                                                                    // A failed lookup is treated like a missing record
                                                                    // and falls back to the full price.
                                                                    setPrice(false);
                                                                }
                                                            });
                                                }
                                            }
                                        } else {
                                            // If the first lookup failed, the result is treated as
                                            // "no purchase record" and the same discount check
                                            // runs as in the branch above.
                                            if (Utils.activatedSonosWebs) {
                                                setPrice(true);
                                            } else {
                                                db.collection("SonosWebsAndroidDeviceId").document(Utils.uniDevId).get()
                                                        .addOnCompleteListener((task1) -> {
                                                            if (task1.isSuccessful()) {
                                                                DocumentSnapshot document1 = task1.getResult();
                                                                if (document1 != null && document1.exists()) {
                                                                    Utils.activatedSonosWebs = true;
                                                                    setPrice(true);
                                                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                                                    editor.putBoolean(activity.getString(R.string.key_activated_sonoswebs), Utils.activatedSonosWebs);
                                                                    editor.apply();
                                                                } else {
                                                                    setPrice(false);
                                                                }
                                                            } else {
                                                                setPrice(false);
                                                            }
                                                        });
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Billing setup failed. setPrice is not called, so Utils.discounted
                            // keeps whatever value it had before.
                            setPriceLabel(activity.getString(R.string.sonostube_unavailable));
                            checkSonosWebsActivation();
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect only updates the label. Nothing here reconnects, so purchase()
                    // later finds the client not ready and shows the initializing dialog.
                    if (Utils.activated) {
                        setPriceLabel(activity.getString(R.string.sonostube_unlocked));
                    } else {
                        setPriceLabel(activity.getString(R.string.sonostube_unavailable));
                    }
                }
            });
        } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
            // Set before the first request so that the first purchase-updates response is handled
            // as the startup scan.
            queryStatus = QueryStatus.Init;
            // Registration must happen before any PurchasingService request, because responses go
            // to the registered listener.
            PurchasingService.registerListener(activity.getApplicationContext(), this);

            if (Utils.activated) {
                setPriceLabel(activity.getString(R.string.sonostube_unlocked));
            } else {
                // Activated users skip the query, so no product data is requested and the label
                // stays "unlocked". With reset false, the service returns updates since the last
                // sync instead of the full history.
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK result, including a user cancel, is dropped without a message. Only OK
        // results with a list are scanned.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Returns once the unlock is granted, so later purchases in the list are neither
                // handled nor acknowledged in this call.
                if (Utils.activated) {
                    return;
                }
                if (skuId.equals(purchase.getSkus().get(0)) || skuDiscountId.equals(purchase.getSkus().get(0))) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    /**
     * User data is not used, so this callback does nothing.
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // Product data is requested only from the Init branches of onPurchaseUpdatesResponse, and
        // only while the unlock is not granted.
        if (productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            Map<String, Product> products = productDataResponse.getProductData();
            if (products.containsKey(skuId)) {
                Product product = products.get(skuId);
                if (product != null) {
                    setPriceLabel(product.getPrice());
                } else {
                    // If the map contains the key but its value is null, a fixed fallback label is
                    // shown instead of a store price.
                    setPriceLabel("$4.99 USD");
                }
            }
        }

        // Covers a failed request and a missing product. If no price label has been set by now,
        // the label becomes "unavailable". This requires Utils.priceLabel to be non-null.
        if (Utils.priceLabel.equals("")) {
            setPriceLabel(activity.getString(R.string.sonostube_unavailable));
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // purchase() set queryStatus to Purchase before this request, so the receipt handling
        // below uses the Purchase branch and reports cancels and failures.
        PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            handlePurchase(purchaseResponse.getReceipt());
        } else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            // The store has confirmed ownership without sending a receipt, so the unlock is
            // granted and the device id is recorded directly.
            grantPurchase();
            pushDeviceId();
        } else {
            // Every remaining status shows the same failure toast.
            activity.showToast(R.string.sonostube_purchase_failed);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Statuses other than SUCCESSFUL and FAILED match no case and are ignored.
        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // There is no Purchase case, so a purchase-updates response that arrives while a
                // purchase is in progress does nothing.
                switch (queryStatus) {
                    case Init:
                        // handlePurchase(Receipt) takes its Init/Restore branch here, so canceled
                        // receipts are skipped without a toast.
                        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            if (skuId.equals(receipt.getSku())) {
                                handlePurchase(receipt);
                            }
                        }
                        // Requests the next page. The response re-enters this method with the same
                        // queryStatus. The code below still runs for the current page.
                        if (purchaseUpdatesResponse.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        }
                        // Runs once per page while the unlock is not granted.
                        // onProductDataResponse then sets the price label.
                        if (!Utils.activated) {
                            final Set<String> skus = new HashSet<>();
                            skus.add(skuId);
                            PurchasingService.getProductData(skus);
                        }
                        break;
                    case Restore:
                        for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            if (skuId.equals(receipt.getSku())) {
                                handlePurchase(receipt);
                            }
                        }
                        if (purchaseUpdatesResponse.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        }
                        // The restore is reported as successful only if a receipt in this page
                        // activated the unlock. Otherwise the Firestore device record is the
                        // fallback.
                        if (Utils.activated) {
                            activity.showToast(R.string.sonostube_purchases_restored);
                        } else {
                            if (Utils.uniDevId != null) {
                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                db.collection("SonosTubeAndroidDeviceId").document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document != null && document.exists()) {
                                            grantPurchase();
                                            activity.showToast(R.string.sonostube_purchases_restored);
                                        } else {
                                            handleNoPurchases();
                                        }
                                    } else {
                                        // A lookup error shows a generic message rather than the
                                        // no-purchases dialog, because the record's existence is
                                        // unknown.
                                        activity.showToast(R.string.sonostube_not_work);
                                    }
                                });
                            } else {
                                handleNoPurchases();
                            }
                        }
                        break;
                }
                break;
            case FAILED:
                switch (queryStatus) {
                    case Init:
                        // Even when the purchase history cannot be read at startup, the price is
                        // still loaded so the user can buy.
                        final Set<String> skus = new HashSet<>();
                        skus.add(skuId);
                        PurchasingService.getProductData(skus);
                        break;
                    case Restore:
                        // A failed restore query uses the same Firestore fallback as a successful
                        // query that found nothing.
                        if (Utils.uniDevId != null) {
                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                            db.collection("SonosTubeAndroidDeviceId").document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document != null && document.exists()) {
                                        grantPurchase();
                                        activity.showToast(R.string.sonostube_purchases_restored);
                                    } else {
                                        handleNoPurchases();
                                    }
                                } else {
                                    activity.showToast(R.string.sonostube_not_work);
                                }
                            });
                        } else {
                            handleNoPurchases();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Everything runs on the UI thread, because it launches the billing flow or shows dialogs.
     * This lets callers invoke purchase() from any thread.
     */
    public void purchase() {
        activity.runOnUiThread(() -> {
            if (Utils.billingStore == Utils.BillingStore.Google) {
                // Without Google Play services, an explanatory dialog is shown instead of trying
                // to bill.
                if (Utils.bGooglePlayService) {
                    if (billingClient.isReady()) {
                        // Utils.discounted, set by setPrice, picks the SKU. Null details mean the
                        // details query has not succeeded, so the user is told billing is still
                        // initializing.
                        if (Utils.discounted) {
                            if (skuDiscountDetails != null) {
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDiscountDetails).build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            } else {
                                initializingBill();
                            }
                        } else {
                            if (skuDetails != null) {
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            } else {
                                initializingBill();
                            }
                        }
                    } else {
                        initializingBill();
                    }
                } else {
                    // This dark/light color scheme is repeated for every dialog in this class.
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name).content(R.string.sonostube_google_not_supported)
                            .negativeText(R.string.sonostube_close)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red)
                            .show()
                    );
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                // Set before the request so that onPurchaseResponse and handlePurchase(Receipt)
                // report cancels and failures to the user.
                queryStatus = QueryStatus.Purchase;
                PurchasingService.purchase(skuId);
            }
        });
    }

    /**
     * Reports success immediately if already unlocked. Otherwise it rescans store purchases and
     * then checks the Firestore device record. On failure it offers help through
     * handleNoPurchases.
     */
    public void restorePurchase() {
        activity.runOnUiThread(() -> {
            if (Utils.activated) {
                activity.showToast(R.string.sonostube_purchases_restored);
            } else if (Utils.billingStore == Utils.BillingStore.Google) {
                if (Utils.bGooglePlayService) {
                    if (billingClient.isReady()) {
                        // The same scan as at startup. It stops at the first purchase that
                        // activates the unlock.
                        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        List<Purchase> purchases = purchasesResult.getPurchasesList();
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                if (Utils.activated) {
                                    break;
                                }
                                if (skuId.equals(purchase.getSkus().get(0)) || skuDiscountId.equals(purchase.getSkus().get(0))) {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                        // After the scan, either the unlock is confirmed or the device-id record
                        // decides, in that order.
                        if (Utils.activated) {
                            activity.showToast(R.string.sonostube_purchases_restored);
                        } else if (Utils.uniDevId != null) {
                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                            db.collection("SonosTubeAndroidDeviceId").document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document != null && document.exists()) {
                                        grantPurchase();
                                        activity.showToast(R.string.sonostube_purchases_restored);
                                    } else {
                                        handleNoPurchases();
                                    }
                                } else {
                                    activity.showToast(R.string.sonostube_not_work);
                                }
                            });
                        } else {
                            handleNoPurchases();
                        }
                    } else {
                        // The client is not ready, so the same message as initializingBill is
                        // shown, built directly because this already runs on the UI thread.
                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                .title(R.string.app_name).content(R.string.sonostube_initialize_bill)
                                .negativeText(R.string.sonostube_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .negativeColorRes(R.color.red)
                                .show();
                    }
                } else {
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    new MaterialDialog.Builder(activity)
                            .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                            .title(R.string.app_name).content(R.string.sonostube_google_not_supported)
                            .negativeText(R.string.sonostube_close)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red)
                            .show();
                }
            } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                // Marks the upcoming purchase-updates response as a restore, so
                // onPurchaseUpdatesResponse reports the result to the user.
                queryStatus = QueryStatus.Restore;
                PurchasingService.getPurchaseUpdates(false);
            }
        });
    }

    /**
     * Sets the flag first, which stops the purchase loops that check Utils.activated. It then
     * refreshes the UI and persists the flag. It does not write to Firestore; store-backed callers
     * pair it with pushDeviceId.
     */
    private void grantPurchase() {
        Utils.activated = true;
        setPriceLabel(activity.getString(R.string.sonostube_unlocked));
        updatePurchaseStatus();
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putBoolean(activity.getString(R.string.key_activated), Utils.activated);
        editor.apply();
    }

    /**
     * Shown when the Google client is not ready or the chosen SKU's details are not loaded. It is
     * posted to the UI thread so it can be called from billing callbacks.
     */
    private void initializingBill() {
        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                .title(R.string.app_name).content(R.string.sonostube_initialize_bill)
                .negativeText(R.string.sonostube_close)
                .autoDismiss(false)
                .cancelable(false)
                .onNegative((dialog, which) -> dialog.dismiss())
                .negativeColorRes(R.color.red)
                .show()
        );
    }

    /**
     * Purchases in any state other than PURCHASED, such as pending ones, are skipped. They are
     * handled when they are delivered again as PURCHASED.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            grantPurchase();
            pushDeviceId();

            // Google Play refunds purchases that are never acknowledged, so each unacknowledged
            // purchase is acknowledged once the unlock is granted.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The result is ignored. If acknowledgement fails, the next startup or restore
                // scan sees isAcknowledged false and tries again.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                });
            }
        }
    }

    private void handlePurchase(Receipt receipt) {
        // Init and Restore handle receipts without user feedback. Purchase reports cancels and
        // errors as toasts.
        switch (queryStatus) {
            case Init:
            case Restore:
                try {
                    // Canceled receipts get no fulfillment notice and grant nothing.
                    if (!receipt.isCanceled()) {
                        if (skuId.equals(receipt.getSku())) {
                            grantPurchase();
                            pushDeviceId();
                            // Tells the Amazon store that the entitlement has been delivered. This
                            // happens after the unlock is persisted, so a crash before this line
                            // still leaves the user unlocked.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        } else {
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                        }
                    }
                } catch (Throwable ignored) {
                }
                break;
            case Purchase:
                try {
                    if (receipt.isCanceled()) {
                        activity.showToast(R.string.sonostube_purchase_canceled);
                    } else {
                        // A receipt for any other SKU is reported as UNAVAILABLE, and nothing is
                        // granted.
                        if (skuId.equals(receipt.getSku())) {
                            grantPurchase();
                            pushDeviceId();
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        } else {
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                        }
                    }
                } catch (Throwable ignored) {
                    // Any exception while handling the receipt shows the failure toast, even if
                    // grantPurchase already ran.
                    activity.showToast(R.string.sonostube_purchase_failed);
                }
                break;
        }
    }

    /**
     * Tells the user no purchase was found and opens a dialog that offers a prefilled support
     * email or the store's receipt history page.
     */
    private void handleNoPurchases() {
        activity.showToast(R.string.sonostube_no_purchases);
        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
        new MaterialDialog.Builder(activity)
                .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                .title(R.string.app_name).content(R.string.sonostube_purchases_problem)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonostube_send_email)
                .onPositive((dialog, which) -> {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("message/rfc822");

                    StringBuilder mailMessage = new StringBuilder();
                    // Leading blank lines leave room for the user's own text above the diagnostic
                    // block.
                    mailMessage.append("\n\n\n\n\n\n\n\n\n\n");
                    mailMessage.append("----------------------\n");
                    mailMessage.append(activity.getString(R.string.sonostube_app_name_)).append(": ");
                    mailMessage.append("SonosTube\n");
                    // Optional fields are added only when known. The region line below requires
                    // Utils.regionCode to be non-null.
                    if (Utils.appVer != null) {
                        mailMessage.append(activity.getString(R.string.sonostube_app_version))
                                .append(": ")
                                .append(Utils.appVer)
                                .append("\n");
                    }
                    String deviceName = Program.getDeviceName();
                    if (!deviceName.equals("")) {
                        mailMessage.append(activity.getString(R.string.sonostube_device))
                                .append(": ")
                                .append(deviceName)
                                .append("\n");
                    }
                    mailMessage.append(activity.getString(R.string.sonostube_android_version))
                            .append(": ")
                            .append(Build.VERSION.RELEASE)
                            .append("\n");
                    mailMessage.append(activity.getString(R.string.sonostube_region))
                            .append(": ")
                            .append(Utils.regionCode.toUpperCase())
                            .append("\n");
                    if (Utils.uniDevId != null) {
                        // Including the device id lets support match this device to a record in
                        // the SonosTubeAndroidDeviceId collection.
                        mailMessage.append(String.format("Device ID: %s\n", Utils.uniDevId));
                    }
                    mailMessage.append("----------------------\n");

                    // Recipient, subject and body are prefilled. The chooser lets the user pick
                    // any app that accepts this mail type.
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"payments@store.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Feedback About SonosTube Android Purchases");
                    email.putExtra(Intent.EXTRA_TEXT, mailMessage.toString());
                    try {
                        activity.startActivity(Intent.createChooser(email, activity.getString(R.string.sonostube_send_email)));
                    } catch (ActivityNotFoundException ignored) {
                        // Shown when no installed app can handle the send intent.
                        activity.showToast(R.string.sonostube_no_email_client);
                    }
                    dialog.dismiss();
                })
                .neutralText(R.string.sonostube_find_receipt)
                .onNeutral((dialog, which) -> {
                    // autoDismiss is false and this handler never dismisses, so the dialog stays
                    // open after the receipt page is opened.
                    try {
                        // Opens the history page of whichever store is active. If no browser can
                        // handle it, nothing happens.
                        if (Utils.billingStore == Utils.BillingStore.Google) {
                            Intent findReceipts = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.google.com/"));
                            activity.startActivity(findReceipts);
                        } else if (Utils.billingStore == Utils.BillingStore.Amazon) {
                            Intent findReceipts = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/digital/your-account/order-history.html"));
                            activity.startActivity(findReceipts);
                        }
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .neutralColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * Records which SKU purchase() will buy, even when that SKU's details are missing. For
     * example, setPrice(true) before the discount details load shows "unavailable", and purchase()
     * then shows the initializing dialog.
     */
    private void setPrice(boolean discount) {
        Utils.discounted = discount;
        if (discount) {
            if (skuDiscountDetails == null) {
                setPriceLabel(activity.getString(R.string.sonostube_unavailable));
            } else {
                setPriceLabel(Utils.discountPriceLabel);
            }
        } else {
            if (skuDetails == null) {
                setPriceLabel(activity.getString(R.string.sonostube_unavailable));
            } else {
                setPriceLabel(Utils.originalPriceLabel);
            }
        }
    }

    /**
     * All label changes go through here. The fragment is notified only when attached; otherwise
     * only Utils.priceLabel changes.
     */
    private void setPriceLabel(String label) {
        Utils.priceLabel = label;
        if (activity.infoFragment != null) {
            activity.infoFragment.didSetPriceLabel();
        }
    }

    /**
     * Does nothing when the info fragment is not attached.
     */
    private void updatePurchaseStatus() {
        if (activity.infoFragment != null) {
            activity.infoFragment.updatePurchaseStatus();
        }
    }

    /**
     * Merging an empty map creates the device document if it is missing and leaves existing fields
     * untouched. No completion listener is attached, so a failed write is not reported here.
     */
    private void pushDeviceId() {
        if (Utils.uniDevId != null) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference newDoc = db.collection("SonosTubeAndroidDeviceId").document(Utils.uniDevId);
            newDoc.set(new HashMap(), SetOptions.merge());
        }
    }

    /**
     * Only updates the discount flag, the fragment and preferences. It never calls setPrice, so
     * the price label is left as set by the caller. It is skipped when there is no device id or
     * the flag is already set.
     */
    private void checkSonosWebsActivation() {
        if (Utils.uniDevId != null && !Utils.activatedSonosWebs) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("SonosWebsAndroidDeviceId").document(Utils.uniDevId).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        Utils.activatedSonosWebs = true;
                        if (activity.infoFragment != null) {
                            // Lets the info fragment refresh its discount display without changing
                            // the price label.
                            activity.infoFragment.updateDiscount();
                        }
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putBoolean(activity.getString(R.string.key_activated_sonoswebs), Utils.activatedSonosWebs);
                        editor.apply();
                    }
                }
            });
        }
    }
}
