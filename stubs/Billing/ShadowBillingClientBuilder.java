/*
 * build() never checks the builder's settings, unlike the billing library's build(), which throws
 * when no context or purchases listener was set.
 */
package Billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in, under Robolectric, for the link to the Play Store's billing service: a shadow of the
 * billing library's BillingClient.Builder whose build() returns a StandInBillingClient that
 * reports purchase updates to the listener given to setListener(). Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {

    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StandInBillingClient(listener);
    }
}
