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

    public void startConnection(n1.d_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(0, "")));
    }

    /** There is no connection to close. */
    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, n1.e_2 listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> listener.a(new BillingResult(0, ""), details));
    }

    /** Nothing has been bought, so the list of purchases is empty. */
    public void queryPurchasesAsync(n1.j_2 params, n1.h_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(0, ""), new ArrayList<n1.f_2>()));
    }

    /**
     * No purchase can be made: ITEM_UNAVAILABLE (4), returned and told to the purchases listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        StringBuilder ids = new StringBuilder();
        for (BillingFlowParams.ProductDetailsParams product : params.products) {
            ids.append(product.productDetails.getProductId()).append(' ');
        }
        BillingResult result = new BillingResult(4, "No store: " + ids + "cannot be bought");
        mainHandler.post(() -> purchasesListener.a(result, null));
        return result;
    }

    /** Nothing is owned, so there is nothing to acknowledge: ITEM_NOT_OWNED (8). */
    public void acknowledgePurchase(n1.a_2 params, n1.b_2 listener) {
        mainHandler.post(() -> listener.a(new BillingResult(8, "Not owned: " + params.purchaseToken)));
    }
}
