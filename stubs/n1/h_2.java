// Stand-in for Play Billing's listener for the answer to a purchases query.
package n1;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface h_2 {
    void a(BillingResult result, List<f_2> purchases);
}
