// Stand-in for Play Billing's client. There is no store here, so the app stays unpaid: the
// connection is set up at once, each product asked for is offered, nothing is ever owned, and a
// purchase flow ends with no purchase. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private final n1.i_2 purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(n1.i_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private n1.i_2 listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(n1.i_2 listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** OK (0) while connected, else SERVICE_DISCONNECTED (-1). */
    private BillingResult connectionResult() {
        return connected ? new BillingResult(0, "") : new BillingResult(-1, "Not connected");
    }

    public void startConnection(n1.d_2 listener) {
        connected = true;
        mainHandler.post(() -> listener.a(new BillingResult(0, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, n1.e_2 listener) {
        BillingResult result = connectionResult();
        List<ProductDetails> details = new ArrayList<>();
        if (result.getResponseCode() == 0) {
            for (QueryProductDetailsParams.Product product : params.products) {
                details.add(new ProductDetails(product.productId));
            }
        }
        mainHandler.post(() -> listener.a(result, details));
    }

    /** Nothing has been bought, so the list of purchases is empty. */
    public void queryPurchasesAsync(n1.j_2 params, n1.h_2 listener) {
        BillingResult result = connectionResult();
        mainHandler.post(() -> listener.a(result, new ArrayList<n1.f_2>()));
    }

    /**
     * No purchase can be made: ITEM_UNAVAILABLE (4), returned and told to the purchases listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() == 0) {
            StringBuilder ids = new StringBuilder();
            for (BillingFlowParams.ProductDetailsParams product : params.products) {
                ids.append(product.productDetails.getProductId()).append(' ');
            }
            result = new BillingResult(4, "No store: " + ids + "cannot be bought");
        }
        BillingResult answer = result;
        mainHandler.post(() -> purchasesListener.a(answer, null));
        return answer;
    }

    /** Nothing is owned, so there is nothing to acknowledge: ITEM_NOT_OWNED (8). */
    public void acknowledgePurchase(n1.a_2 params, n1.b_2 listener) {
        BillingResult result = connected
                ? new BillingResult(8, "Not owned: " + params.purchaseToken) : connectionResult();
        mainHandler.post(() -> listener.a(result));
    }
}
