/*
 * Runs as one Robolectric test that prints instead of asserting. Products go into
 * StandInBillingClient's static list before Main starts. Each step() call flushes the listener
 * calls collected since the last step and then prints the next heading, so the listener lines
 * shown under a heading came from the calls just before the next one. The run never calls
 * deliverOnNextFlow, so every purchase flow ends cancelled, the store owns nothing, and the
 * consume, acknowledge and ownership steps have no purchase to act on.
 */
package Extensions;

import Billing.StandInBillingClient;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.lanbetia.magicalgirl.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts Main under Robolectric and plays the game's billing
 * extension, which hands Main to a new IABillingManager and runs its jobs in the order a game
 * would, printing each listener call and what the getters return. The store is the billing
 * stand-in in stubs/, given a few products first.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionExample {

    /**
     * Filled by the manager's callbacks and drained only by step().
     */
    private final ListenerCalls listener = new ListenerCalls();

    private void step(String title) {
        for (String call : listener.calls)
            System.out.println("  listener: " + call);
        listener.calls.clear();
        System.out.println("== " + title);
    }

    @Test
    public void run() throws Exception {
        // price_amount_micros is the price times one million: $0.99 gives 990000. The type field
        // decides which detail query returns the product, since the store matches both type and
        // productId.
        StandInBillingClient.addProduct("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        StandInBillingClient.addProduct("{\"productId\":\"gems_500\",\"type\":\"inapp\",\"title\":\"500 Gems\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,\"price_currency_code\":\"USD\"}");
        StandInBillingClient.addProduct("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"title\":\"VIP Monthly\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}");
        StandInBillingClient.addProduct("{\"productId\":\"vip_yearly\",\"type\":\"subs\",\"title\":\"VIP Yearly\",\"price\":\"$24.99\",\"price_amount_micros\":24990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\"}");

        step("Start Main (BuildConfig " + com.lanbetia.magicalgirl.BuildConfig.VERSION_NAME + ") and connect");
        // setup() takes the activity through create, start and resume.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        IABillingManager billing = new IABillingManager(main, "not-a-real-key", listener);
        step("State");
        System.out.println("  isReady=" + billing.isReady() + " isBusy=" + billing.isBusy()
                + " areSubscriptionsSupported=" + billing.areSubscriptionsSupported()
                + " getContext=" + billing.getContext().getClass().getSimpleName());

        step("Product lists: in-app gems_100/gems_500, subscriptions vip_monthly/vip_yearly; query details");
        // Lists are slash-separated, so "gems_100/gems_500" names two SKUs.
        billing.setListInAppSku("gems_100/gems_500");
        billing.setListSubsSku("vip_monthly/vip_yearly");
        billing.querySkuDetails();
        step("Product details");
        // Subscriptions are queried first, so the key set starts with vip_monthly and vip_yearly.
        System.out.println("  getInventorySize=" + billing.getInventorySize() + " getSkuDetailsList=" + billing.getSkuDetailsList().keySet());
        for (int i = 0; i < billing.getInventorySize(); i++) {
            SkuDetails details = billing.getSkuDetails(i);
            // The in-app JSON has no subscriptionPeriod or freeTrialPeriod, so those getters
            // return empty strings and the suffixes drop out.
            System.out.println("  getSkuDetails(" + i + ")=" + details.getSku() + " " + details.getType() + " " + details.getPrice()
                    + (details.getSubscriptionPeriod().isEmpty() ? "" : " every " + details.getSubscriptionPeriod())
                    + (details.getFreeTrialPeriod().isEmpty() ? "" : ", free trial " + details.getFreeTrialPeriod()));
        }

        step("Query owned purchases");
        // The store answers from what it owns, which is nothing yet, so the size is 0.
        billing.queryPurchaseDetails();
        step("Owned purchases");
        System.out.println("  getPurchaseSize=" + billing.getPurchaseSize() + " getPurchaseDetailsList=" + billing.getPurchaseDetailsList()
                + " getIndexfromIDs(gems_100)=" + billing.getIndexfromIDs("gems_100"));

        step("Buy gems_100 (id 1)");
        // With no delivered purchase, the store reports USER_CANCELED. The listener gets a billing
        // error and then an update with zero purchases, both carrying ID 1.
        billing.initiatePurchaseFlow(main, "gems_100", 1);
        step("Buy vip_monthly with obfuscated account and profile ids (id 2)");
        // The IDs are set before the flow that should carry them.
        billing.setObfuscateIds("account-7", "profile-7");
        billing.initiatePurchaseFlow(main, "vip_monthly", 2);
        step("After buying");
        System.out.println("  isBusy=" + billing.isBusy() + " getLastOperationID=" + billing.getLastOperationID()
                + " getPurchaseSize=" + billing.getPurchaseSize());

        step("Consume gems_100 (id 3) and acknowledge vip_monthly (id 4): they act on kept purchases only");
        // With nothing kept, neither call reaches the listener, so this step prints no listener
        // lines.
        billing.initiateConsumeFlow("gems_100", 3);
        billing.initiateAcknowledgeFlow("vip_monthly", 4);

        step("Query purchase history");
        // History comes from the store's delivered list, which is empty in this run.
        billing.queryHistoryPurchases();
        step("History");
        System.out.println("  getPurchaseHistorySize=" + billing.getPurchaseHistorySize() + " getPurchaseHistoryList=" + billing.getPurchaseHistoryList()
                + " getPurchaseHistoryDetails(0)=" + billing.getPurchaseHistoryDetails(0));

        step("Price change of vip_monthly (id 5)");
        // The store always cancels price changes, so this prints OnSubsPriceChangeFinished 1 5.
        billing.initiateUpdatePrice(main, "vip_monthly", 5);
        step("Upgrade vip_monthly to vip_yearly (id 6)");
        // No listener call follows, since no vip_monthly purchase is kept. IABillingManagerTest
        // shows the last operation ID still becomes this call's ID, 6.
        billing.initiateUpDowngradeFlow(main, "vip_monthly", "vip_yearly", BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION, 6);
        System.out.println("  getLastOperationID=" + billing.getLastOperationID());

        step("Ownership checks");
        for (String sku : new String[] {"gems_100", "vip_monthly"}) {
            System.out.println("  " + sku + ": hasPurchased=" + billing.hasPurchased(sku) + " hasRefunded=" + billing.hasRefunded(sku)
                    + " hasCanceled=" + billing.hasCanceled(sku) + " hasConsumed=" + billing.hasConsumed(sku)
                    + " hasAcknowledged=" + billing.hasAcknowledged(sku));
        }

        step("Subscription periods");
        // Runs before the period getters below, which read what it works out.
        billing.checkSubscriptions();
        System.out.println("  vip_monthly: isPeriodGrace=" + billing.isPeriodGrace("vip_monthly")
                + " isPeriodEnding(3 days)=" + billing.isPeriodEnding("vip_monthly", 3)
                + " getSubscriptionExpireEndingTime=\"" + billing.getSubscriptionExpireEndingTime("vip_monthly") + "\""
                + " getSubscriptionExpireFreeTrialTime=\"" + billing.getSubscriptionExpireFreeTrialTime("vip_monthly") + "\"");

        step("Destroy");
        // After destroy, both isReady and isBusy print false.
        billing.destroy();
        System.out.println("  isReady=" + billing.isReady() + " isBusy=" + billing.isBusy());
    }
}
