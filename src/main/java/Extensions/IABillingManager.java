/*
 * Wraps the billing library's BillingClient for one activity: it connects to the billing service,
 * loads product details and owned purchases into local collections, launches purchase,
 * subscription-change and price-change flows, and consumes or acknowledges purchases by sku. Most
 * requests go through executeServiceRequest, which runs them at once while connected or reconnects
 * first. Results come back asynchronously and are reported to the BillingUpdatesListener given at
 * construction, with failures turned into this class's codes by logErrorType. A purchase enters
 * mPurchases only after its signature passes Security.verifyPurchase. The isDoing flag, lastID and
 * lastType track the latest request so that library callbacks, which carry no caller ID, can
 * report which request they answer.
 */
package Extensions;

import Util.Security;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IABillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Assigned by every constructor call and static, so the key passed to the most recently built
     * manager is the one all instances use when verifying purchases.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * Parsed from "/"-separated strings by the setList methods. These lists are static, so every
     * instance shares them, and they stay null until first set.
     */
    private static List<String> IN_APP_SKU;
    private static List<String> SUBSCRIPTIONS_SKU;

    private BillingClient mBillingClient;
    /**
     * Insertion order matters: getSkuDetails(int) looks entries up by position. When both sku
     * types are queried, subscription entries come before in-app ones.
     */
    private final LinkedHashMap<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();
    /**
     * Holds only purchases whose signature was verified. queryPurchaseDetails clears it, and both
     * the query responses and onPurchasesUpdated append to it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final List<PurchaseHistoryRecord> mHistoryRecords = new ArrayList<>();
    /**
     * Tokens whose consume request is in flight. The set is created on first use and blocks
     * duplicate requests for the same token.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Tokens whose acknowledge request is in flight, used the same way as mTokensToBeConsumed but
     * without timed removal.
     */
    private Set<String> mTokensToBeAcknowledged;

    /**
     * Set true after an OK setup and false on disconnect. executeServiceRequest reads it to decide
     * whether to reconnect before running a request.
     */
    private boolean mIsServiceConnected;
    private final Activity mActivity;
    private Context mContext;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Holds -1 until the first setup callback arrives, and afterwards the library code from the
     * latest setup attempt, whether it succeeded or not.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Rebuilt by checkSubscriptions. It is the only source for isPeriodGrace, isPeriodEnding and
     * the two expiry getters.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();

    /**
     * These are the codes this class reports through OnBillingError in place of some library
     * codes; logErrorType decides which library code maps to which.
     */
    public static final int ERROR_BASE = -10000;
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    public static final int SEND_INTENT_FAILED = -10004;
    public static final int USER_CANCELLED = -10005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -10006;
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = -10009;
    public static final int INVALID_CONSUMPTION = -10010;
    public static final int SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -10011;
    public static final int REMOTE_EXCEPTION = -10001;
    public static final int BAD_RESPONSE = -10002;
    public static final int VERIFICATION_FAILED = -10003;
    public static final int MISSING_TOKEN = -10007;
    public static final int UNKNOWN_ERROR = -10008;

    /**
     * Becomes true only after the setup runnable has started the purchase query and called
     * OnClientSetupFinished.
     */
    private boolean isStarted;
    /**
     * Optional account and profile ids. initiatePurchaseFlow attaches whichever of them are
     * non-null to the billing flow.
     */
    private String obfuscateAccountId;
    private String obfuscateProfileId;
    /**
     * The caller's ID for the latest purchase, consume, acknowledge or subscription-change
     * request. Library callbacks do not carry it, so it is read back when they report.
     */
    private int lastID;
    private String lastType;
    /**
     * Busy flag. It is set when a request starts and cleared by that request's callback or by
     * logErrorType.
     */
    private boolean isDoing;

    /**
     * Every result goes through this interface. The int ID arguments echo the caller-supplied IDs,
     * or -1 where no request ID applies.
     */
    public interface BillingUpdatesListener {
        void OnProductUpdates(List<Purchase> purchases, int responseCode, String type, int ID);

        /**
         * Called from onPurchasesUpdated on every outcome, including cancellation and errors.
         */
        void OnPurchaseUpdateFinished(List<Purchase> purchases, int responseCode, String type, int ID);

        void OnSubsPriceChangeFinished(int responseCode, int ID);

        void OnConsumeFinished(String token, int responseCode, String type, int ID);

        void OnAcknowledgeFinished(String token, int responseCode, String type, int ID);

        /**
         * Receives the code and message chosen by logErrorType, not the raw library code.
         */
        void OnBillingError(int responseCode, String message, int ID);

        void OnQuerySkuDetailsFinished(int responseCode);

        void OnQueryPurchasesFinished(int responseCode);

        void OnQueryHistoryFinished(int responseCode);

        /**
         * Called only after an OK setup. A failed setup produces no callback here.
         */
        void OnClientSetupFinished(int responseCode);
    }

    public IABillingManager(final Activity activity, String base64PublicKey, final BillingUpdatesListener listener) {
        // Builds the client with this object as its purchase listener and with pending purchases
        // enabled, then connects at once. The success runnable starts the owned-purchases query,
        // reports OK, and only then sets isStarted, so isReady() still returns false while
        // OnClientSetupFinished runs.
        Log.d(TAG, "Creating Billing client.");
        isStarted = false;
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        BASE_64_ENCODED_PUBLIC_KEY = base64PublicKey;
        mBillingUpdatesListener = listener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(
            new Runnable() {
                @Override
                public void run() {
                    queryPurchaseDetails();
                    Log.d(TAG, "Setup successful. Querying purchase.");
                    listener.OnClientSetupFinished(BillingClient.BillingResponseCode.OK);
                    isStarted = true;
                }
        });
    }

    /**
     * True only once the setup runnable has finished and the client itself reports ready. It also
     * returns false after destroy() has nulled the client.
     */
    public boolean isReady() {
        if (mBillingClient != null && isStarted)
            return mBillingClient.isReady();
        else
            return false;
    }

    /**
     * Reports isDoing only while the client is ready. A disconnected or destroyed client always
     * reads as not busy, even if the flag is still set.
     */
    public boolean isBusy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            return isDoing;
        }
        else
            return false;
    }

    /**
     * Trims the ends, then splits on "/". String.split keeps inner empty items but drops trailing
     * ones, so "a//b" gives ["a", "", "b"] and "a/b/" gives ["a", "b"]. Blank input returns null,
     * which callers treat as an empty list.
     */
    private List<String> getListSku(String sku) {
        String trimmed = sku.trim();
        if (trimmed.length() > 0) {
            return new ArrayList<>(Arrays.asList(trimmed.split("/")));
        } else {
            return null;
        }
    }

    /**
     * Splits skuList on "/" into the list for skuType; other types are ignored. Null or empty
     * input leaves the current list untouched, while whitespace-only input clears it. Example: "
     * a/b " gives ["a", "b"], but "a / b" gives ["a ", " b"].
     */
    public void setListSku(String skuType, String skuList) {
        if (skuList == null || skuList.length() == 0 || skuType == null)
            return;

        // The two type checks are independent, and a type matching neither constant changes
        // nothing.
        if (skuType.contentEquals(BillingClient.SkuType.INAPP)) {
            if (IN_APP_SKU == null)
                IN_APP_SKU = new ArrayList<>();

            IN_APP_SKU.clear();

            List<String> skus = getListSku(skuList);
            if (skus != null)
                IN_APP_SKU.addAll(skus);
        }

        if (skuType.contentEquals(BillingClient.SkuType.SUBS)) {
            if (SUBSCRIPTIONS_SKU == null)
                SUBSCRIPTIONS_SKU = new ArrayList<>();

            SUBSCRIPTIONS_SKU.clear();

            List<String> skus = getListSku(skuList);
            if (skus != null)
                SUBSCRIPTIONS_SKU.addAll(skus);
        }
    }

    /**
     * Does the same as setListSku with the in-app type: null or empty input is ignored, and
     * whitespace-only input clears the list.
     */
    public void setListInAppSku(String sku) {
        if (sku == null || sku.length() == 0)
            return;

        if (IN_APP_SKU == null)
            IN_APP_SKU = new ArrayList<>();

        IN_APP_SKU.clear();

        List<String> skuList = getListSku(sku);
        if (skuList != null)
            IN_APP_SKU.addAll(skuList);
    }

    /**
     * Does the same as setListSku with the subscription type, including its null, empty and blank
     * cases.
     */
    public void setListSubsSku(String sku) {
        if (sku == null || sku.length() == 0)
            return;

        if (SUBSCRIPTIONS_SKU == null)
            SUBSCRIPTIONS_SKU = new ArrayList<>();

        SUBSCRIPTIONS_SKU.clear();

        List<String> skuList = getListSku(sku);
        if (skuList != null)
            SUBSCRIPTIONS_SKU.addAll(skuList);
    }

    /**
     * Either id may stay null. The purchase flow then omits that id from its parameters.
     */
    public void setObfuscateAccountId (String accountId) {
        obfuscateAccountId = accountId;
    }

    public void setObfuscateProfileId (String profileId) {
        obfuscateProfileId = profileId;
    }

    public void setObfuscateIds(String accountId, String profileId) {
        obfuscateAccountId = accountId;
        obfuscateProfileId = profileId;
    }

    /**
     * Returns the sku details loaded by querySkuDetails(), keyed by sku.
     */
    public Map<String, SkuDetails> getSkuDetailsList() {
        // Returns the live map, not a copy, so a later querySkuDetails clears and refills what the
        // caller holds.
        return mSkuDetails;
    }

    /**
     * Returns the verified purchases of the user, stored locally by queryPurchaseDetails()
     * and onPurchasesUpdated().
     */
    public List<Purchase> getPurchaseDetailsList() {
        // Returns the live list. queryPurchaseDetails clears it in place.
        return mPurchases;
    }

    /**
     * Returns the purchase history records loaded by queryHistoryPurchases().
     */
    public List<PurchaseHistoryRecord> getPurchaseHistoryList() {
        return mHistoryRecords;
    }

    /**
     * Returns the ID of the most recent request that set lastID, whether or not that request has
     * finished.
     */
    public int getLastOperationID() {
        return lastID;
    }

    public boolean areSubscriptionsSupported() {
        // This is a synchronous check on the client, so it needs a connected client. Any non-OK
        // code counts as unsupported and is logged.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Open purchase dialog for the given sku.
     */

    public void initiatePurchaseFlow(Activity activity, String sku, int ID) {
        // A sku that is not in mSkuDetails, which includes every sku before querySkuDetails has
        // filled the map, is ignored with no callback and no change to isDoing or lastID.
        if (mSkuDetails.containsKey(sku)) {
            // The busy flag and ID are set before the flow launches. onPurchasesUpdated clears the
            // flag and reports this ID.
            isDoing = true;
            lastID = ID;

            SkuDetails details = mSkuDetails.get(sku);
            if (details != null)
                initiatePurchaseFlow(activity, details);
        }
    }

    /**
     * Because && binds tighter than ||, in-app details always pass, subscription details pass only
     * when subscriptions are supported, and any other type does nothing.
     */
    public void initiatePurchaseFlow(Activity activity, SkuDetails details) {
        if (BillingClient.SkuType.INAPP.equals(details.getType()) ||
                BillingClient.SkuType.SUBS.equals(details.getType()) &&
                        areSubscriptionsSupported()) {

            executeServiceRequest(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Launching in-app purchase flow.");
                            // lastType is set inside the runnable, so when a reconnect is needed
                            // it takes effect only once the request actually runs.
                            lastType = details.getType();

                            // The four branches attach both ids, only the account id, only the
                            // profile id, or neither, depending on which of them are non-null.
                            if (obfuscateAccountId != null && obfuscateProfileId != null) {
                                BillingFlowParams purchaseParams =
                                        BillingFlowParams.newBuilder()
                                                .setSkuDetails(details)
                                                .setObfuscatedProfileId(obfuscateProfileId)
                                                .setObfuscatedAccountId(obfuscateAccountId)
                                                .build();
                                mBillingClient.launchBillingFlow(activity, purchaseParams);
                            } else if (obfuscateAccountId != null){
                                BillingFlowParams purchaseParams =
                                        BillingFlowParams.newBuilder()
                                                .setSkuDetails(details)
                                                .setObfuscatedAccountId(obfuscateAccountId)
                                                .build();
                                mBillingClient.launchBillingFlow(activity, purchaseParams);
                            } else if (obfuscateProfileId != null) {
                                BillingFlowParams purchaseParams =
                                        BillingFlowParams.newBuilder()
                                                .setSkuDetails(details)
                                                .setObfuscatedProfileId(obfuscateProfileId)
                                                .build();
                                mBillingClient.launchBillingFlow(activity, purchaseParams);
                            } else {
                                BillingFlowParams purchaseParams =
                                        BillingFlowParams.newBuilder()
                                                .setSkuDetails(details)
                                                .build();
                                mBillingClient.launchBillingFlow(activity, purchaseParams);
                            }
                        }
                    });
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The busy flag is cleared before anything else. Every outcome ends in
        // OnPurchaseUpdateFinished with lastType and lastID, which are those of the latest request
        // that set them.
        isDoing = false;
        Log.i(TAG, "onPurchasesUpdated() - starting check procedures ...");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Each purchase is verified and stored. Purchases with a bad signature are dropped
            // from mPurchases but still appear in the list passed to OnPurchaseUpdateFinished.
            for (Purchase purchase : purchases) {
                handleBillingPurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // A cancellation sends OnBillingError with USER_CANCELLED first, then
            // OnPurchaseUpdateFinished with the library's cancel code.
            logErrorType(billingResult.getResponseCode(), lastID);
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            logErrorType(billingResult.getResponseCode(), lastID);
        }
        mBillingUpdatesListener.OnPurchaseUpdateFinished(purchases, billingResult.getResponseCode(), lastType, lastID);
    }

    /**
     * Verifies the purchase signature and stores the purchase locally.
     */
    private void handleBillingPurchase(Purchase purchase) {
        // Verification uses the static key. A purchase that fails it is logged and never stored,
        // so the has* and initiate* lookups cannot see it.
        if (!verifyValidSignature(BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase.getSkus().get(0) + "; but signature is bad. Skipping...");
            return;
        }
        // Only the first sku identifies a purchase, here and in every lookup below. A purchase
        // listing several skus is matched only by its first.
        Log.d(TAG, "Got a verified purchase: " + purchase.getSkus().get(0));
        mPurchases.add(purchase);
    }

    /**
     * Query purchases from Play Store.
     */
    public void queryPurchaseDetails() {
        // The list is cleared before the chain starts. Subscriptions are queried first and in-app
        // purchases second, so the list ends up holding both types.
        mPurchases.clear();
        isDoing = true;
        // The in-app query runs from the subscription query's completion runnable. A failed
        // subscription query is only logged and does not stop the chain.
        queryPurchasesAsync(BillingClient.SkuType.SUBS, new Runnable() {
            @Override
            public void run() {
                queryPurchasesAsync(BillingClient.SkuType.INAPP, null);
            }
        });
    }

    private void queryPurchasesAsync(final String billingType, final Runnable executeWhenFinished) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Handles one sku type. A following step in the chain gets control instead of the
                // listener, so OnQueryPurchasesFinished fires once, with the result code of the
                // last query only.
                mBillingClient.queryPurchasesAsync(billingType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Unsuccessful query for type: " + billingType + ". Error code: " + billingResult.getResponseCode());
                        } else if (purchases != null && purchases.size() > 0) {
                            for (Purchase purchase : purchases) {
                                handleBillingPurchase(purchase);
                            }
                            Log.d(TAG, "storing purchase list locally");
                        }
                        // When there is a next step, the busy flag stays set and no listener call
                        // is made. Only the final step clears the flag and reports.
                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        } else {
                            isDoing = false;
                            Log.d(TAG, "Query purchases ended ...");
                            mBillingUpdatesListener.OnQueryPurchasesFinished(billingResult.getResponseCode());
                        }
                    }
                });
            }
        });
    }

    /**
     * Query sku details from Play Store.
     */
    public void querySkuDetails() {
        // When both lists are non-empty, subscriptions are queried and then in-app skus; otherwise
        // whichever list is non-empty is queried alone. With neither list set, the method returns
        // without any callback and leaves the map untouched.
        if ((SUBSCRIPTIONS_SKU != null && SUBSCRIPTIONS_SKU.size() > 0) && (IN_APP_SKU != null && IN_APP_SKU.size() > 0)) {
            // The map is cleared only when a query is about to start, so old details survive a
            // call made with no skus configured.
            mSkuDetails.clear();
            isDoing = true;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(SUBSCRIPTIONS_SKU).setType(BillingClient.SkuType.SUBS);
            querySkuDetailsAsync(params, BillingClient.SkuType.SUBS, new Runnable() {
                @Override
                public void run() {
                    // The static list is read again when the subscription response arrives, so
                    // that is when the in-app step's skus are decided.
                    if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(IN_APP_SKU).setType(BillingClient.SkuType.INAPP);
                        querySkuDetailsAsync(params, BillingClient.SkuType.INAPP, null);
                    }
                }
            });
        } else if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
            mSkuDetails.clear();
            isDoing = true;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(IN_APP_SKU).setType(BillingClient.SkuType.INAPP);
            querySkuDetailsAsync(params, BillingClient.SkuType.INAPP, null);
        } else if (SUBSCRIPTIONS_SKU != null && SUBSCRIPTIONS_SKU.size() > 0) {
            mSkuDetails.clear();
            isDoing = true;
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(SUBSCRIPTIONS_SKU).setType(BillingClient.SkuType.SUBS);
            querySkuDetailsAsync(params, BillingClient.SkuType.SUBS, null);
        }
    }

    private void querySkuDetailsAsync(final SkuDetailsParams.Builder params,
                                      final String skuType, final Runnable executeWhenFinished) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // On OK, each returned detail is stored under its sku, and a repeated sku
                // overwrites the earlier entry. A non-OK response is only logged and still falls
                // through to the completion logic.
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "Unsuccessful query for type: " + skuType + ". Error code: " + billingResult.getResponseCode());
                                } else if (skuDetailsList != null  && skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        mSkuDetails.put(skuDetails.getSku(),skuDetails);
                                    }
                                }
                                // Completion has three cases. A following step runs with no
                                // report. An empty list calls logErrorType, which clears isDoing
                                // and reports through OnBillingError with ID -1; for example, an
                                // OK response with zero details reports OK there instead of
                                // calling OnQuerySkuDetailsFinished. Otherwise, including a null
                                // list, the busy flag is cleared and OnQuerySkuDetailsFinished
                                // gets the code.
                                if (executeWhenFinished != null) {
                                    executeWhenFinished.run();
                                } else if (skuDetailsList != null && skuDetailsList.size() == 0){
                                    Log.d(TAG, "sku error: sku not found");
                                    logErrorType(billingResult.getResponseCode(), -1);
                                } else {
                                    Log.d(TAG, "storing sku list locally");
                                    isDoing = false;
                                    mBillingUpdatesListener.OnQuerySkuDetailsFinished(billingResult.getResponseCode());
                                }
                            }
                        });
            }
        });
    }

    public void initiateConsumeFlow(String ID, int intID) {
        // Needs both purchases and sku details loaded. Otherwise, or when no stored purchase
        // matches, nothing happens and no callback fires.
        if (mPurchases.size() == 0) {
            return;
        }

        if (mSkuDetails.size() > 0) {
            if (mSkuDetails.containsKey(ID)) {
                String skuType = mSkuDetails.get(ID).getType();
                // Every stored purchase whose first sku matches is consumed, so several tokens for
                // one sku lead to several consume requests that all carry intID.
                for (Purchase purchase : mPurchases) {
                    if (purchase.getSkus().get(0).contentEquals(ID)) {
                        consumeAsync(purchase.getPurchaseToken(), skuType, intID);
                    }
                }
            }
        }
    }

    /**
     * Calls the billing client functions to consume sku item. The update listener gets the
     * process result.
     *
     * @param purchaseToken token of the purchase to consume
     */
    private void consumeAsync(final String purchaseToken, final String skuType, final int ID) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            // On the first call this only creates the set, then falls through to add the token.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            // A repeat call for a pending token does nothing now, but schedules the token's
            // removal 15 seconds later (uptime clock), after which a new call is accepted. new
            // Handler() binds to the calling thread's Looper, so this branch must run on a thread
            // that has one.
            Handler handler = new Handler();
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mTokensToBeConsumed.remove(purchaseToken);
                }
            },(SystemClock.uptimeMillis() + 15000));
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is recorded before the request runs, so a second call arriving before the
        // response is caught by the check above.
        mTokensToBeConsumed.add(purchaseToken);
        isDoing = true;
        lastID = ID;
        lastType = skuType;

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
               // On success the token is freed and OnConsumeFinished is sent. On failure only
               // OnBillingError is sent and the token stays in the set. The next call for that
               // token is then skipped but schedules its removal, and a call 15 seconds later goes
               // through.
               isDoing = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Uses the token handed back by the library, which shadows the captured
                    // parameter of the same name.
                    mTokensToBeConsumed.remove(purchaseToken);
                    mBillingUpdatesListener.OnConsumeFinished(purchaseToken, billingResult.getResponseCode(), skuType, ID);
                } else {
                    logErrorType(billingResult.getResponseCode(), ID);
                }
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    public void queryHistoryPurchases() {
        // History is cleared and rebuilt in-app first, then subscriptions. When subscriptions are
        // unsupported, the chain stops after the in-app query.
        mHistoryRecords.clear();
        isDoing = true;
        queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new Runnable() {
            @Override
            public void run() {
                if (areSubscriptionsSupported()) {
                    queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, null);
                }
            }
        });
    }

    private void queryPurchaseHistoryAsync(final String skuType, final Runnable executeWhenFinished) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // An OK, non-null response appends its records and runs the next step. Any other
                // response clears the busy flag and reports through OnBillingError with ID -1. A
                // failure with a next step pending therefore ends the chain without
                // OnQueryHistoryFinished, while a failure on the last step also sends
                // OnQueryHistoryFinished with the error code.
                mBillingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                          List<PurchaseHistoryRecord> purchasesList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        purchasesList != null) {
                            mHistoryRecords.addAll(purchasesList);
                            if (executeWhenFinished != null) {
                                executeWhenFinished.run();
                            }
                        } else {
                            isDoing = false;
                            Log.d(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                            logErrorType(billingResult.getResponseCode(), -1);
                        }

                        // Only the last step of the chain reports, so OnQueryHistoryFinished
                        // carries that step's code alone.
                        if (executeWhenFinished == null) {
                            isDoing = false;
                            mBillingUpdatesListener.OnQueryHistoryFinished(billingResult.getResponseCode());
                        }
                    }
                });
            }
        });
    }

    public void initiateAcknowledgeFlow(String ID, int intID) {
        // Silently does nothing unless both purchases and sku details are loaded. Unlike consume,
        // only the first stored purchase matching the sku is considered, and the break stops the
        // search there.
        if (mPurchases.size() > 0 && mSkuDetails.size() > 0) {
            if (mSkuDetails.containsKey(ID)) {
                String skuType = mSkuDetails.get(ID).getType();
                boolean isAcknowledged = false;
                String purchaseToken = null;
                for (Purchase purchase : mPurchases) {
                    if (purchase == null)
                        continue;

                    if (purchase.getSkus().get(0).contentEquals(ID)) {
                        purchaseToken = purchase.getPurchaseToken();
                        isAcknowledged = purchase.isAcknowledged();
                        break;
                    }
                }

                // Already-acknowledged purchases are skipped with no callback.
                if (!isAcknowledged) {
                    acknowledgeAsync(purchaseToken, skuType, intID);
                }
            } else {
                // 100 is a value only this class passes. logErrorType turns it into ERROR_BASE
                // with a message asking to read inventory or sku details first.
                logErrorType(100, -1);
            }
        }
    }

    private void acknowledgeAsync(final String purchaseToken, final String skuType, final int ID) {
        // A duplicate pending token is skipped with no callback and no timed removal, unlike
        // consumeAsync. A token whose acknowledge failed therefore stays blocked for the life of
        // this manager.
        if (mTokensToBeAcknowledged == null) {
            mTokensToBeAcknowledged = new HashSet<>();
        } else if (mTokensToBeAcknowledged.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeAcknowledged.add(purchaseToken);
        isDoing = true;
        lastID = ID;
        lastType = skuType;

        // Generating Acknowledge Response listener
        final AcknowledgePurchaseResponseListener onAcknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // OnAcknowledgeFinished is sent on every outcome. On failure it follows an
                // OnBillingError carrying ID -1, and the token is not removed from the pending
                // set.
                isDoing = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mTokensToBeAcknowledged.remove(purchaseToken);
                } else {
                    logErrorType(billingResult.getResponseCode(), -1);
                }
                mBillingUpdatesListener.OnAcknowledgeFinished(purchaseToken, billingResult.getResponseCode(), skuType, ID);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Acknowledge the purchase async
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, onAcknowledgeListener);
            }
        });
    }

    public void initiateUpdatePrice(Activity activity, String ID, int intID) {
        // Launches directly on the client without executeServiceRequest, so the client must
        // already be connected. It does not set isDoing, and an unknown sku does nothing.
        if (mSkuDetails.size() > 0) {
            if (mSkuDetails.containsKey(ID)) {
                lastID = intID;
                lastType = BillingClient.SkuType.SUBS;
                SkuDetails skuDetails = mSkuDetails.get(ID);

                PriceChangeFlowParams priceChangeParams = PriceChangeFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                mBillingClient.launchPriceChangeConfirmationFlow(activity, priceChangeParams,
                        new PriceChangeConfirmationListener() {
                            @Override
                            public void onPriceChangeConfirmationResult(BillingResult billingResult) {
                                // The caller's intID is captured here instead of lastID, so a
                                // later request cannot change the ID reported for this flow.
                                mBillingUpdatesListener.OnSubsPriceChangeFinished(billingResult.getResponseCode(), intID);
                            }
                        });
            }
        }
    }

    public void initiateUpDowngradeFlow(Activity activity, String oldID, String newID,
                                        int prorationMode, int intID) {
        // Needs details for the new sku. Each stored purchase whose first sku equals oldID starts
        // its own replacement flow using that purchase's token.
        if (mSkuDetails.containsKey(newID)) {
            // The busy flag is not set here. The result arrives through onPurchasesUpdated, which
            // reports this ID with the subscription type.
            lastID = intID;
            lastType = BillingClient.SkuType.SUBS;

            SkuDetails skuDetailsUpdate = mSkuDetails.get(newID);
            if (mPurchases.size() > 0) {
                for (Purchase purchase : mPurchases) {
                    if (purchase == null)
                        continue;

                    if (purchase.getSkus().get(0).contentEquals(oldID)) {
                        initiateUpDowngradeFlow(activity, oldID, purchase.getPurchaseToken(), skuDetailsUpdate, prorationMode);
                    }
                }
            }
        }
    }

    public void initiateUpDowngradeFlow(Activity activity, String oldID, String pToken,
                                        SkuDetails skuDetailsUpdate, int prorationMode) {
        // Does nothing when subscriptions are unsupported. prorationMode is passed to the library
        // unchanged, and the old purchase is identified only by pToken.
        if (areSubscriptionsSupported()) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Launching in-app purchase flow.");

                    BillingFlowParams.SubscriptionUpdateParams updateParams =
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(pToken)
                                    .setReplaceSkusProrationMode(prorationMode)
                                    .build();

                    BillingFlowParams billingFlowParams
                            = BillingFlowParams.newBuilder()
                            .setSubscriptionUpdateParams(updateParams)
                            .setSkuDetails(skuDetailsUpdate)
                            .build();
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                }
            });
        }
    }

    /**
     * Start a secure service connection with Google Play.
     *
     * @param executeOnSuccess runnable of action to do when connection result is success
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // executeOnSuccess runs only after an OK setup. On any other code it is dropped, and only
        // mBillingClientResponseCode records the failure.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // The code is stored after the success runnable has run, so code inside that
                // runnable still sees the previous value.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag. Reconnection happens lazily, in the next
                // executeServiceRequest.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // While connected, the request runs synchronously on the caller's thread. Otherwise it
        // runs later inside the setup callback, and it is lost if that setup fails.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String base64PublicKey, String signedData, String signature) {
        // Delegates to Security.verifyPurchase with the purchase's JSON and signature.
        return Security.verifyPurchase(base64PublicKey, signedData, signature);
    }

    public void checkSubscriptions() {
        // Needs both sku details and purchases. Otherwise the previous subscription list is left
        // as it was.
        if (mSkuDetails.size() > 0 && mPurchases.size() > 0) {
            if (mSubscriptions == null)
                mSubscriptions = new ArrayList<>();
            else
                mSubscriptions.clear();

            // Keeps only subscription-type skus whose stored purchase is PURCHASED and
            // acknowledged. Each expiry is the purchase time advanced by the library's period
            // string, stored as epoch milliseconds in decimal form.
            Runnable subscriptionCheck = new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, SkuDetails> entry : mSkuDetails.entrySet()) {
                        SkuDetails skd = entry.getValue();
                        if (skd.getType().contentEquals(BillingClient.SkuType.SUBS)) {
                            for (Purchase purchase : mPurchases) {
                                if (purchase.getSkus().get(0).contentEquals(skd.getSku())) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                            purchase.isAcknowledged()) {
                                        Subscription subscription = new Subscription();
                                        subscription.ProductId = skd.getSku();
                                        subscription.OrderId = purchase.getOrderId();
                                        subscription.Token = purchase.getPurchaseToken();
                                        subscription.nPurchaseTime = purchase.getPurchaseTime();
                                        subscription.ExpireFreeTrialPeriod = parseDuration(subscription.nPurchaseTime, skd.getFreeTrialPeriod());
                                        subscription.ExpireSubscriptionPeriod = parseDuration(subscription.nPurchaseTime, skd.getSubscriptionPeriod());
                                        mSubscriptions.add(subscription);
                                    }
                                }
                            }
                        }
                    }
                }
            };

            // The runnable is run at once on the calling thread, not queued.
            subscriptionCheck.run();
        }
    }

    private void logErrorType(int responseCode, int ID) {
        // Clears the busy flag, picks a code and message for the library code, and sends both with
        // the given ID through OnBillingError. For example, SERVICE_UNAVAILABLE becomes
        // SEND_INTENT_FAILED (-10004), and DEVELOPER_ERROR and BILLING_UNAVAILABLE both report
        // BILLING_UNAVAILABLE.
        isDoing = false;
        String error;
        int iCode = BILLING_MANAGER_NOT_INITIALIZED;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                iCode = responseCode;
                error = "Setup successful!";
                Log.d(TAG, "Setup successful!");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                iCode = REMOTE_EXCEPTION;
                error = "Billing service disconnected.";
                Log.d(TAG, "Billing service disconnected.");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                iCode = USER_CANCELLED;
                error = "User has cancelled Purchase!";
                Log.d(TAG, "User has cancelled Purchase!");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                iCode = responseCode;
                error = "Failure to purchase since item is already owned";
                Log.d(TAG, "Failure to purchase since item is already owned");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                iCode = SEND_INTENT_FAILED;
                error = "Billing error, no Internet.";
                Log.d(TAG, "Billing error, no Internet.");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                iCode = UNKNOWN_PURCHASE_RESPONSE;
                error = "Fatal error during flow process action";
                Log.d(TAG, "Fatal error during flow process action");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                iCode = responseCode;
                error = "Product is not available for purchase";
                Log.d(TAG, "Product is not available for purchase");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                iCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                error = "Billing unavailable. Make sure your Google Play app is setup correctly";
                Log.d(TAG, "Billing unavailable. Make sure your Google Play app is setup correctly");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                iCode = responseCode;
                error = "Failure to consume since item is not owned.";
                Log.d(TAG, "Failure to consume since item is not owned.");
                break;
            // 100 never comes from the library in this class; initiateAcknowledgeFlow passes it
            // when the sku has no loaded details.
            case 100:
                iCode = ERROR_BASE;
                error = "Read inventory or sku details first.";
                Log.d(TAG, "Read inventory or sku details first.");
                break;
            // This literal code is reported unchanged, with its own message.
            case 17:
                iCode = responseCode;
                error = "No Purchase available or pending.";
                Log.d(TAG, "No Purchase available or pending.");
                break;
            // Any code not listed above, SERVICE_TIMEOUT and FEATURE_NOT_SUPPORTED among them, is
            // reported as ERROR_BASE.
            default:
                iCode = ERROR_BASE;
                error = "Billing unavailable. Please check your device.";
                Log.d(TAG, "Billing unavailable. Please check your device.");
        }
        mBillingUpdatesListener.OnBillingError(iCode, error, ID);
    }

    public Context getContext() {
        // Asks the activity each time instead of returning the stored mContext.
        return mActivity.getApplicationContext();
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended and the field nulled only when the client is ready. After that,
        // isReady and isBusy return false because they check for null.
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }
        }
    }

    /**
     * One active subscription as built by checkSubscriptions. Both expiry fields hold epoch
     * milliseconds as decimal strings, which isPeriodGrace and isPeriodEnding parse with
     * Long.parseLong.
     */
    class Subscription {
        String ProductId;
        String OrderId;
        String Token;
        long nPurchaseTime;
        String ExpireFreeTrialPeriod;
        String ExpireSubscriptionPeriod;
    }

    public boolean hasPurchased(String sku) {
        // True if any stored purchase with this first sku is in the PURCHASED state.
        if (mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(sku) &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasRefunded(String sku) {
        // True if any stored purchase with this sku is in a state other than PURCHASED, so a
        // PENDING purchase also returns true.
        if (mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(sku) &&
                        purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCanceled(String sku) {
        // True for a purchased item whose stored purchase reports auto-renewing as off.
        if (mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(sku) &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                purchase.isAutoRenewing() == false) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasConsumed(String sku) {
        // Returns true only when purchases are loaded and none has this sku. An empty list returns
        // false. For example, with stored ["a"], hasConsumed("b") is true and hasConsumed("a") is
        // false.
        if (mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(sku)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean hasAcknowledged(String sku) {
        // True if any stored purchase with this sku has been acknowledged, whatever its purchase
        // state.
        if (mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(sku) &&
                        purchase.isAcknowledged()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPeriodGrace(String prodID) {
        // Compares the free-trial end stored by checkSubscriptions with the current time. The
        // first matching entry whose trial ends in the future returns true.
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription sb : mSubscriptions) {
                if (sb.ProductId.contentEquals(prodID)) {
                    final Calendar c = Calendar.getInstance();
                    long nTime = c.getTimeInMillis();
                    if (Long.parseLong(sb.ExpireFreeTrialPeriod) > nTime)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a matching subscription ends at or before now plus the given days. For example,
     * days = 3 moves the limit 259,200,000 ms ahead, so a subscription ending in 2 days returns
     * true and one ending in 4 days does not.
     */
    public boolean isPeriodEnding(String prodID, long days) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription sb : mSubscriptions) {
                if (sb.ProductId.contentEquals(prodID)) {
                    final Calendar c = Calendar.getInstance();
                    // days is a long, so the whole product is computed in long arithmetic.
                    long nTime = c.getTimeInMillis() + days * 24 * 60 * 60 * 1000;
                    if (!(Long.parseLong(sb.ExpireSubscriptionPeriod) > nTime))
                        return true;
                }
            }
        }
        return false;
    }

    public String getSubscriptionExpireEndingTime(String prodID) {
        // Returns the stored epoch-millisecond string of the first matching entry, or an empty
        // string when checkSubscriptions found no such subscription.
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription sb : mSubscriptions) {
                if (sb.ProductId.contentEquals(prodID)) {
                    return sb.ExpireSubscriptionPeriod;
                }
            }
        }
        return "";
    }

    public String getSubscriptionExpireFreeTrialTime(String prodID) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription sb : mSubscriptions) {
                if (sb.ProductId.contentEquals(prodID)) {
                    return sb.ExpireFreeTrialPeriod;
                }
            }
        }
        return "";
    }

    public int getIndexfromIDs(String ID) {
        // Returns the position of the first purchase with this sku. A sku that is not found also
        // yields 0, the same result as a match at the first position.
        if (mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getSkus().get(0).equals(ID)) {
                    return mPurchases.indexOf(purchase);
                }
            }
        }
        return 0;
    }

    public SkuDetails getSkuDetails(int nID) {
        // Walks the map in insertion order, so index 0 is the first detail stored by the latest
        // querySkuDetails. An index out of range returns null.
        if (nID >= 0 && nID < mSkuDetails.size()) {
            int i = 0;
            for (Map.Entry<String, SkuDetails> entry : mSkuDetails.entrySet()) {
                if (nID == i)
                    return entry.getValue();
                i++;
            }
        }
        return null;
    }

    public int getInventorySize() {
        return mSkuDetails.size();
    }

    public Purchase getPurchaseDetails(int nID) {
        // Returns the purchase at this position in the stored list, or null when the index is out
        // of range.
        if (nID >= 0 && nID < mPurchases.size()) {
            int i = 0;
            for (Purchase p : mPurchases) {
                if (nID == i)
                    return p;
                i++;
            }
        }
        return null;
    }

    public int getPurchaseSize() {
        return mPurchases.size();
    }

    public PurchaseHistoryRecord getPurchaseHistoryDetails(int nID) {
        // Returns the history record at this position, with in-app records before subscription
        // records, or null when the index is out of range.
        if (nID >= 0 && nID < mHistoryRecords.size()) {
            int i = 0;
            for (PurchaseHistoryRecord p : mHistoryRecords) {
                if (nID == i)
                    return p;
                i++;
            }
        }
        return null;
    }

    public int getPurchaseHistorySize() {
        return mHistoryRecords.size();
    }

    // ISO 8601 period, e.g. P1Y, P3M, P1W, P14D
    private final static String REGEX = "^P((\\d*)Y)?((\\d*)M)?((\\d*)W)?((\\d*)D)?";

    private String parseDuration(long purchaseTime, String periodTime) {
        // The pattern is anchored with ^ and every part is optional, so find() matches once, at
        // the start of the string, and the loop runs at most one time. Only the year, month, week
        // and day parts are read, so "P1DT2H" adds one day and ignores the time part.
        final Pattern re = Pattern.compile(REGEX);
        final Matcher m = re.matcher(periodTime);

        long nTime = purchaseTime;
        // Units are added in the order years, months, weeks, days, each through computeValidTime.
        // Weeks become days times 7, so "P2W" adds 14 days. A unit letter with no digits gives
        // Integer.parseInt an empty string, which throws NumberFormatException.
        while(m.find()) {
            if (m.group(1) != null) {
                int year = Integer.parseInt(m.group(2));
                nTime = computeValidTime(nTime, year, 0, 0);
            }
            if (m.group(3) != null) {
                int month = Integer.parseInt(m.group(4));
                nTime = computeValidTime(nTime, 0, month, 0);
            }
            if (m.group(5) != null) {
                int week = Integer.parseInt(m.group(6));
                nTime = computeValidTime(nTime, 0,0, week * 7);
            }
            if (m.group(7) != null) {
                int day = Integer.parseInt(m.group(8));
                nTime = computeValidTime(nTime, 0,0, day);
            }
        }
        return String.valueOf(nTime);
    }

    private long computeValidTime(long nTime, int years, int month, int days) {

        // Works in the default time zone and adds years, then months, then days. Calendar clamps a
        // month-end date, so adding one month to January 31 gives the last day of February.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nTime);
        cal.add(Calendar.YEAR, years);
        cal.add(Calendar.MONTH, month);
        cal.add(Calendar.DATE, days);

        // Adding zero hours leaves the hour unchanged. The minute, second and millisecond are then
        // zeroed, so a purchase at 10:37:12 on March 15 with "P1M" yields April 15, 10:00:00.000.
        cal.add(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public interface ServiceConnectedListener {
        public void onServiceConnected(int resultCode);
    }
}
