/*
 * Connects a BillingManager to the single product "noads01". A restored purchase is recorded
 * through AdHelper and then reported as an empty message on the caller's Handler. disableAds and
 * destroyAds do nothing until initAds has created the controller.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import app.consent.AdHelper;
import app.consent.BillingManager;

/**
 * Maneja la compra "noads01" que desactiva los anuncios,
 * delegando en {@link BillingManager}.
 */

public class AdManager {

    /**
     * Stays null until initAds runs, and the null checks below depend on that.
     */
    private BillingManager             adController                  = null;

    public void initAds(final Activity activity, Handler messageHandler, boolean noAdsPurchased) {
            adController = new BillingManager(activity, new BillingManager.PurchaseListener() {
                @Override
                public void onPurchaseRestored() {
                    // The flag is stored before the handler is signalled, so anything the message
                    // triggers already sees isNoAdsPurchased as true.
                    AdHelper.setNoAdsPurchased(activity);
                    messageHandler.sendEmptyMessage(0);
                }

                @Override
                public boolean isPurchased() {
                    return AdHelper.isNoAdsPurchased(activity);
                }
            });
            adController.initializeWithSku("noads01");
    }

    public void disableAds() {
        if (adController != null) adController.purchase("noads01",false);
    }

    public boolean handleActivityResult(int code, int resultCode, Intent data) {
        return false;
    }

    public void destroyAds() {
        if (adController != null) adController.destroy();
    }
}
