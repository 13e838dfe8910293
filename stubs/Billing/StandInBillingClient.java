/*
 * The store's products and purchases are static and shared by every client, unlike separate
 * library clients. Each instance keeps only its own ready flag and listener.
 */
package Billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Store's billing service, which Robolectric does not have. It sells the
 * products given to addProduct(), answers purchase and history queries from what it has
 * delivered, and consumes and acknowledges what it owns. It answers unpaid: a billing flow and a
 * price-change flow end in USER_CANCELED, unless a test's own call to deliverOnNextFlow() hands
 * it the purchase that the next billing flow delivers. Listeners are called at once.
 */
public class StandInBillingClient extends BillingClient {

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> delivered = new ArrayList<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    StandInBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product, in the store's sku-details JSON, on sale. */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        products.add(new SkuDetails(skuDetailsJson));
    }

    /** For tests only: the purchase that the next billing flow delivers. */
    public static void deliverOnNextFlow(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** Empties the store: no products, nothing owned or delivered. Tests call it before each test. */
    public static void reset() {
        products.clear();
        owned.clear();
        delivered.clear();
        nextPurchase = null;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (SkuDetails product : products) {
                if (product.getType().equals(skuType) && purchase.getSkus().contains(product.getSku())) {
                    found.add(purchase);
                    break;
                }
            }
        }
        return found;
    }

    private static int ownedIndex(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken))
                return i;
        }
        return -1;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Only SUBSCRIPTIONS is ever supported. In the library, the answer depends on the device's
        // Play Store.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : products) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku()))
                found.add(product);
        }
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            owned.add(purchase);
            delivered.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        // The flow params are ignored: the delivered purchase need not match the SKU that was
        // asked for, unlike the library, which sells the SKU in the params.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener priceListener) {
        priceListener.onPriceChangeConfirmationResult(result(BillingResponseCode.USER_CANCELED));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Only purchases whose SKU was added as a product of this type are returned. The library
        // does not depend on such a list.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ofType(owned, skuType));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ofType(owned, skuType));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : ofType(delivered, skuType))
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // A consumed purchase leaves owned but stays in delivered, so history still lists it.
        int i = ownedIndex(params.getPurchaseToken());
        if (i >= 0)
            owned.remove(i);
        consumeListener.onConsumeResponse(result(i >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int i = ownedIndex(params.getPurchaseToken());
        if (i >= 0) {
            Purchase purchase = owned.get(i);
            try {
                // Acknowledging only rewrites the purchase's JSON with acknowledged set to true.
                // It makes none of the library's checks, such as whether the purchase is pending.
                String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                owned.set(i, new Purchase(json, purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        ackListener.onAcknowledgePurchaseResponse(result(i >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }
}
