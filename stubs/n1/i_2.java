// Stand-in for Play Billing's purchases-updated listener.
package n1;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface i_2 {
    void a(BillingResult result, List<f_2> purchases);
}
