/*
 * Wraps a Play Billing client for one-time ("inapp") products. initialize connects, loads product
 * details into a map keyed by product id, and then may look up existing purchases so the listener
 * can restore an owned item. A small state machine guards the lifecycle: initialize runs only from
 * UNINITIALIZED, purchase needs READY plus a loaded map, and destroy ends the connection and
 * returns to UNINITIALIZED so initialize can run again. Purchases reach the listener through
 * onPurchaseRestored, and in the update path some are acknowledged first. Public methods lock the
 * instance, but the billing callbacks write products and state without that lock.
 */
package app.consent;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gestor del flujo de compras integradas (Google Play Billing), consulta productos de tipo INAPP.
 *
 * La interacción con la Activity se hace por callbacks:
 *  - onPurchaseRestored() se dispara cuando detectamos que el usuario tiene el producto comprado.
 *  - isPurchased() indica si el producto ya consta como comprado.
 */
public class BillingManager {

    /**
     * UNINITIALIZED lasts until initialize, INITIALIZING covers connecting and querying, READY
     * follows loaded product details, and ERROR follows a failed query or an exception; only
     * destroy moves back to UNINITIALIZED.
     */
    private enum BillingState {
        UNINITIALIZED,
        INITIALIZING,
        READY,
        ERROR
    }

    private final Activity activity;
    private final PurchaseListener listener;

    private BillingClient billingClient;
    /**
     * Volatile because the billing callbacks write it outside the synchronized methods, and
     * isReady must still see their latest value.
     */
    private volatile BillingState state = BillingState.UNINITIALIZED;
    private String pendingSku = "";

    /**
     * Null until the product-details callback fills it with one entry per returned product, keyed
     * by product id; isReadyWithProducts checks for that null.
     */
    Map<String, ProductDetails> products;

    /**
     * Implemented by the caller. isPurchased is asked once products load, to decide whether to
     * look up existing purchases; onPurchaseRestored can run several times, from billing
     * callbacks.
     */
    public interface PurchaseListener {
        /** Indica si el producto ya consta como comprado. */
        boolean isPurchased();
        /** Se llama cuando se detecta una compra. La impl decide qué hacer. */
        void onPurchaseRestored();
    }

    public BillingManager(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private synchronized void onError(final String error) {
    }

    /**
     * Appends the symbolic and numeric code to the debug message; for example, source "X" with
     * code 7 logs "X:<message> (ITEM_ALREADY_OWNED : 7)".
     */
    private synchronized void logResult(final String source, final BillingResult result) {
        final int code = result.getResponseCode();
        String text = result.getDebugMessage() + " (" + responseCodeName(code) + " : " + code + ")";
        Log.d("@@@@INAPPv6", source + ":" + text);
    }

    /**
     * Launches the store purchase flow for a product whose details initialize loaded; it returns
     * without launching when the state is not READY or the id has no details.
     */
    public synchronized void purchase(final String sku, final boolean isSubscription) {
        if (!isReady()) return;
        // This also rejects a null products map, so the get below cannot fail on it.
        if (!isReadyWithProducts()) return;

        try {
            ProductDetails product = products.get(sku);
            if (product == null) return;

            // The flow carries a single-element list, so each call buys one product.
            List<BillingFlowParams.ProductDetailsParams> list = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());

            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);

            billingClient.launchBillingFlow(activity, billingFlowParams.build());
        } catch (Exception e) {
            // Any failure while launching marks the manager as ERROR, which blocks further
            // purchases until destroy and initialize run again.
            state = BillingState.ERROR;
            onError(e.getLocalizedMessage());
        }
    }

    public synchronized boolean isReadyWithProducts() {
        return products != null && state == BillingState.READY;
    }

    /**
     * Ends the connection and resets to UNINITIALIZED so a later initialize can start over; if
     * endConnection throws, the exception is only logged and the state is left as it was.
     */
    public synchronized void destroy() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            billingClient = null;
            state = BillingState.UNINITIALIZED;
        } catch (Exception e) {
            Log.d("@@@@INAPPv6", "Inapp.OnDestroy.Error:" + e.getLocalizedMessage());
        }
    }

    /**
     * Puts the one id into a list; repeated calls are ignored by initialize's state check.
     */
    public synchronized void initializeWithSku(final String sku) {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        list.add(sku);

        initialize(list);
    }

    /**
     * Works only from UNINITIALIZED and sets INITIALIZING at once, so a second call is a no-op
     * until destroy. The rest is asynchronous: connect, query details for every id, mark READY,
     * then possibly look up existing purchases.
     */
    public synchronized void initialize(final java.util.ArrayList<String> skus) {
        if (state != BillingState.UNINITIALIZED) return;

        state = BillingState.INITIALIZING;

        try {
            final List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<QueryProductDetailsParams.Product>();
            for (final String sku : skus) {
                // Every id is queried with type "inapp"; an empty skus list gives an empty product
                // list.
                queryProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
            }
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(queryProducts).build();

            // This callback goes to setListener below, so it receives the purchase updates the
            // billing client reports, including those after launchBillingFlow.
            final n1.i_2 purchasesUpdatedListener = new n1.i_2() {
                @Override
                public void a(final BillingResult result, final List<n1.f_2> purchases) {
                    // Failed results and null lists are dropped, so the listener hears nothing for
                    // them.
                    if (!isResultOk(result) || purchases == null) return;

                    for (final n1.f_2 purchase : purchases) {
                        // 1: comprado
                        if (purchase.b() == 1) {
                            // When e() is false, acknowledgePurchase gets parameters built from
                            // c(), and the listener is notified from its completion callback,
                            // whatever that result is; otherwise it is notified at once.
                            if (!purchase.e()) {
                                billingClient.acknowledgePurchase(n1.a_2.b().b(purchase.c()).a(), new n1.b_2() {
                                    @Override
                                    public void a(final BillingResult billingResult) {
                                        // Tras el reconocimiento se notifica la compra.
                                        listener.onPurchaseRestored();
                                    }
                                });
                            } else {
                                listener.onPurchaseRestored();
                            }
                        }
                    }
                }
            };

            // The client is built here with enablePendingPurchases and the update callback, then
            // connected.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
            billingClient.startConnection(new n1.d_2() {
                @Override
                public void a(final BillingResult result) {
                    // On a failed setup result it returns with the state left at INITIALIZING, so
                    // neither purchase nor another initialize proceeds until destroy.
                    if (!isResultOk(result)) return;

                    billingClient.queryProductDetailsAsync(params, new n1.e_2() {
                        @Override
                        public void a(final BillingResult result, final List<ProductDetails> skuDetails) {
                            if (isResultOk(result)) {
                                // A fresh map replaces any earlier one; ids the store does not
                                // return get no entry, so purchase for them does nothing.
                                products = new HashMap<String, ProductDetails>();
                                for (final ProductDetails product : skuDetails) products.put(product.getProductId(), product);
                                // READY is set before the purchase lookup, so purchase can already
                                // run while that lookup is pending.
                                state = BillingState.READY;

                                // Consultar compras actuales
                                if (!listener.isPurchased()) {
                                    // Existing purchases are looked up only when the listener does
                                    // not already report the item as bought.
                                    final n1.j_2 queryParams = n1.j_2.a().b("inapp").a();
                                    billingClient.queryPurchasesAsync(queryParams, new n1.h_2() {
                                        @Override
                                        public void a(final BillingResult result, final List<n1.f_2> purchases) {
                                            // Only code 0 is handled; the loop stops at the first
                                            // purchase whose b() equals 1, so this lookup restores
                                            // at most once.
                                            if (result.getResponseCode() == 0) {
                                                for (final n1.f_2 purchase : purchases) {
                                                    if (purchase.b() == 1) {
                                                        // Ya comprado.
                                                        listener.onPurchaseRestored();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // When the listener already reports a purchase, no lookup is
                                    // made and the details result is only logged.
                                    logResult("billingClient.queryPurchasesAsync", result);
                                }
                            } else {
                                logResult("billingClient.queryProductDetailsAsync", result);
                                // A failed details query leaves products untouched and moves the
                                // state to ERROR.
                                state = BillingState.ERROR;
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building the parameters or the client land here; those
            // thrown later inside the async callbacks do not pass through this block.
            state = BillingState.ERROR;
            onError(e.getLocalizedMessage());
        }
    }

    public synchronized boolean isReady() {
        return state == BillingState.READY;
    }

    /**
     * A null result counts as failure; only response code 0 counts as success.
     */
    private boolean isResultOk(final BillingResult result) {
        if (result == null) return false;
        return (result.getResponseCode() == 0);
    }

    /**
     * Maps billing response codes to names for the log; unknown codes print as the number followed
     * by "?", so 12 gives "12?".
     */
    private String responseCodeName(final int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
            case -1: return "SERVICE_DISCONNECTED";
            case -2: return "FEATURE_NOT_SUPPORTED";
            case -3: return "SERVICE_TIMEOUT";
            default: return code + "?";
        }
    }

}
