/*
 * Implements every callback by appending one string to calls: the callback's name, its response
 * code and, where given, the type and operation ID, in call order. Tests can then compare a whole
 * sequence with one assertEquals. Purchase lists shrink to a count, and tokens are dropped.
 */
package Extensions;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/** Records each call of the billing extension's listener as one line. */
public class ListenerCalls implements IABillingManager.BillingUpdatesListener {
    /**
     * The list is package-private, so tests read and clear it directly; nothing here ever clears
     * it.
     */
    final List<String> calls = new ArrayList<>();

    public void OnProductUpdates(List<Purchase> purchases, int responseCode, String type, int ID) {
        calls.add("OnProductUpdates " + responseCode + " " + type + " " + ID);
    }
    public void OnPurchaseUpdateFinished(List<Purchase> purchases, int responseCode, String type, int ID) {
        // A cancelled flow delivers a null list, which is recorded as 0 purchases.
        calls.add("OnPurchaseUpdateFinished (" + (purchases == null ? 0 : purchases.size()) + " purchases) " + responseCode + " " + type + " " + ID);
    }
    public void OnSubsPriceChangeFinished(int responseCode, int ID) {
        calls.add("OnSubsPriceChangeFinished " + responseCode + " " + ID);
    }
    public void OnConsumeFinished(String token, int responseCode, String type, int ID) {
        calls.add("OnConsumeFinished " + responseCode + " " + type + " " + ID);
    }
    public void OnAcknowledgeFinished(String token, int responseCode, String type, int ID) {
        calls.add("OnAcknowledgeFinished " + responseCode + " " + type + " " + ID);
    }
    public void OnBillingError(int responseCode, String message, int ID) {
        // The message is recorded word for word, so tests must match it exactly.
        calls.add("OnBillingError " + responseCode + " " + message + " " + ID);
    }
    public void OnQuerySkuDetailsFinished(int responseCode) {
        calls.add("OnQuerySkuDetailsFinished " + responseCode);
    }
    public void OnQueryPurchasesFinished(int responseCode) {
        calls.add("OnQueryPurchasesFinished " + responseCode);
    }
    public void OnQueryHistoryFinished(int responseCode) {
        calls.add("OnQueryHistoryFinished " + responseCode);
    }
    public void OnClientSetupFinished(int responseCode) {
        calls.add("OnClientSetupFinished " + responseCode);
    }
}
