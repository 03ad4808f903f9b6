// Stand-in for Play Billing's listener for the answer to a product details query.
package n1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface e_2 {
    void a(BillingResult result, List<ProductDetails> products);
}
