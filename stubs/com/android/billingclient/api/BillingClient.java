// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (Google Maven only,
// not served here): only the response codes the app compares against.
package com.android.billingclient.api;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }
}
