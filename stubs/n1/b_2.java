// Stand-in for Play Billing's listener for the answer to a purchase acknowledgement.
package n1;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult result);
}
