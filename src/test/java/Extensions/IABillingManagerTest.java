package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Billing.StandInBillingClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.lanbetia.magicalgirl.Main;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IABillingManagerTest {

    private Main activity;
    private ListenerCalls listener;
    private IABillingManager billing;

    @Before
    public void setUp() throws Exception {
        // Products, owned and delivered purchases are static in the store, so without this they
        // would carry over from earlier tests.
        StandInBillingClient.reset();
        StandInBillingClient.addProduct("{\"productId\":\"a\",\"type\":\"inapp\",\"price\":\"$0.99\"}");
        StandInBillingClient.addProduct("{\"productId\":\"b\",\"type\":\"inapp\",\"price\":\"$4.99\"}");
        StandInBillingClient.addProduct("{\"productId\":\"s\",\"type\":\"subs\",\"price\":\"$2.99\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}");
        StandInBillingClient.addProduct("{\"productId\":\"s2\",\"type\":\"subs\",\"price\":\"$29.99\",\"subscriptionPeriod\":\"P1Y\"}");
        activity = Robolectric.buildActivity(Main.class).setup().get();
        listener = new ListenerCalls();
        // The constructor connects at once, so setup's callbacks are recorded before any test
        // runs.
        billing = new IABillingManager(activity, "not-a-real-key", listener);
    }

    private void loadDetails() {
        billing.setListInAppSku("a/b");
        billing.setListSubsSku("s/s2");
        billing.querySkuDetails();
        listener.calls.clear();
    }

    @Test
    public void connectsQueriesPurchasesAndEnds() {
        // On setup, the purchase query's callback arrives before the setup-finished callback.
        assertEquals(Arrays.asList("OnQueryPurchasesFinished 0", "OnClientSetupFinished 0"), listener.calls);
        assertTrue(billing.isReady());
        assertFalse(billing.isBusy());
        assertTrue(billing.areSubscriptionsSupported());
        // getContext gives the application context, not the activity itself.
        assertEquals(activity.getApplicationContext(), billing.getContext());
        billing.destroy();
        assertFalse(billing.isReady());
        assertFalse(billing.isBusy());
    }

    @Test
    public void loadsDetailsOfTheListedSkusSubscriptionsFirst() {
        listener.calls.clear();
        billing.setListInAppSku("a/b");
        billing.setListSubsSku("s");
        // Passing null keeps the earlier list: "s" is still queried below.
        billing.setListSku(BillingClient.SkuType.SUBS, null);
        billing.querySkuDetails();
        assertEquals(Arrays.asList("OnQuerySkuDetailsFinished 0"), listener.calls);
        assertEquals(3, billing.getInventorySize());
        // Keys keep query order, subscriptions first: s, then a and b.
        assertEquals(Arrays.asList("s", "a", "b"), new ArrayList<>(billing.getSkuDetailsList().keySet()));
        assertEquals("b", billing.getSkuDetails(2).getSku());
        // An index past the end gives null instead of throwing.
        assertNull(billing.getSkuDetails(3));
        assertFalse(billing.isBusy());

        // A blank list empties that type, and a new in-app list replaces "a/b", so only b is
        // loaded.
        billing.setListSku(BillingClient.SkuType.SUBS, " ");
        billing.setListSku(BillingClient.SkuType.INAPP, "b");
        billing.querySkuDetails();
        assertEquals(Arrays.asList("b"), new ArrayList<>(billing.getSkuDetailsList().keySet()));
    }

    @Test
    public void skusTheStoreDoesNotSellGiveBillingError() {
        billing.setListSubsSku(" ");
        billing.setListInAppSku("x/y");
        listener.calls.clear();
        billing.querySkuDetails();
        // When none of the listed SKUs is sold, the store still answers OK with an empty list. The
        // manager turns that into one OnBillingError with code 0, message "Setup successful!" and
        // ID -1, and the inventory stays at 0.
        assertEquals(Arrays.asList("OnBillingError 0 Setup successful! -1"), listener.calls);
        assertEquals(0, billing.getInventorySize());
        assertFalse(billing.isBusy());
    }

    @Test
    public void buyingEndsUnpaidWithAndWithoutObfuscatedIds() {
        loadDetails();
        // Each flow gives the error with IABillingManager.USER_CANCELLED, then an update with
        // response code 1, the SKU's type and the caller's ID.
        billing.initiatePurchaseFlow(activity, "a", 5);
        billing.setObfuscateIds("account", "profile");
        billing.initiatePurchaseFlow(activity, "s", 6);
        assertEquals(Arrays.asList(
                "OnBillingError " + IABillingManager.USER_CANCELLED + " User has cancelled Purchase! 5", "OnPurchaseUpdateFinished (0 purchases) 1 inapp 5",
                "OnBillingError " + IABillingManager.USER_CANCELLED + " User has cancelled Purchase! 6", "OnPurchaseUpdateFinished (0 purchases) 1 subs 6"),
                listener.calls);
        assertFalse(billing.isBusy());
        assertEquals(6, billing.getLastOperationID());
        assertEquals(0, billing.getPurchaseSize());
    }

    @Test
    public void purchaseFlowForSkuWithoutDetailsDoesNothing() {
        loadDetails();
        // "x" has no loaded details, so there is no callback and the operation ID stays 0.
        billing.initiatePurchaseFlow(activity, "x", 7);
        assertTrue(listener.calls.isEmpty());
        assertEquals(0, billing.getLastOperationID());
    }

    @Test
    public void priceChangeEndsUnpaid() {
        loadDetails();
        billing.initiateUpdatePrice(activity, "s", 8);
        // The second call names a SKU without details and is dropped, so only ID 8 reports.
        billing.initiateUpdatePrice(activity, "x", 9);
        assertEquals(Arrays.asList("OnSubsPriceChangeFinished 1 8"), listener.calls);
        assertEquals(8, billing.getLastOperationID());
    }

    @Test
    public void deliveredPurchaseWhoseSignatureDoesNotVerifyIsNotKept() throws Exception {
        loadDetails();
        // The signature cannot verify against the manager's key, so the purchase reaches the
        // store's owned and delivered lists but fails the manager's check.
        StandInBillingClient.deliverOnNextFlow(new Purchase(
                "{\"productId\":\"s\",\"purchaseToken\":\"t1\",\"purchaseTime\":1,\"acknowledged\":false,\"autoRenewing\":true}",
                "bm90LXNpZ25lZA=="));
        billing.initiatePurchaseFlow(activity, "s", 10);
        // The update reports one purchase with code 0, yet the purchase is not kept.
        assertEquals(Arrays.asList("OnPurchaseUpdateFinished (1 purchases) 0 subs 10"), listener.calls);
        assertEquals(0, billing.getPurchaseSize());

        listener.calls.clear();
        billing.queryPurchaseDetails();
        billing.queryHistoryPurchases();
        // The store returns s on both queries. Owned purchases are rejected again, but history
        // keeps the record, so its size is 1.
        assertEquals(Arrays.asList("OnQueryPurchasesFinished 0", "OnQueryHistoryFinished 0"), listener.calls);
        assertTrue(billing.getPurchaseDetailsList().isEmpty());
        assertNull(billing.getPurchaseDetails(0));
        assertEquals(0, billing.getIndexfromIDs("s"));
        assertEquals(1, billing.getPurchaseHistorySize());
        assertEquals("t1", billing.getPurchaseHistoryList().get(0).getPurchaseToken());
        assertEquals(Arrays.asList("s"), billing.getPurchaseHistoryDetails(0).getSkus());

        // Consume, acknowledge and up/downgrade act on kept purchases only.
        listener.calls.clear();
        billing.initiateConsumeFlow("s", 11);
        billing.initiateAcknowledgeFlow("s", 12);
        billing.initiateUpDowngradeFlow(activity, "s", "s2", BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION, 13);
        assertTrue(listener.calls.isEmpty());
        // The up/downgrade still sets the operation ID to 13, although no callback fires.
        assertEquals(13, billing.getLastOperationID());
        assertFalse(billing.hasPurchased("s"));
        assertFalse(billing.hasRefunded("s"));
        assertFalse(billing.hasCanceled("s"));
        assertFalse(billing.hasConsumed("s"));
        assertFalse(billing.hasAcknowledged("s"));
        // With no kept purchase, the period checks stay false and the time strings stay empty.
        billing.checkSubscriptions();
        assertFalse(billing.isPeriodGrace("s"));
        assertFalse(billing.isPeriodEnding("s", 3));
        assertEquals("", billing.getSubscriptionExpireEndingTime("s"));
        assertEquals("", billing.getSubscriptionExpireFreeTrialTime("s"));
    }
}
