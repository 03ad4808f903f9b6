// Stand-in for Play Billing's connection state listener.
package n1;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    /** The connection's setup finished with this result. */
    void a(BillingResult result);

    void onBillingServiceDisconnected();
}
