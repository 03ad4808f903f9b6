package com.dorreza.escoba;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import app.consent.AdHelper;
import app.menu.AdManager;

/**
 * The premium purchase, "noads01", which removes the ads.
 */
public class JDPInApp {

    /**
     * Started by the menu's premium link and by Settings. Its button buys through
     * AdManager.disableAds (BillingManager); a purchase that comes back sends the handler a
     * message, and the screen closes.
     */
    public static class JDPInAppBuyActivity extends Activity {

        private final AdManager adManager = new AdManager();

        private final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                finish();
                return true;
            }
        });

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(R.string.menu_premium);
            adManager.initAds(this, handler, AdHelper.isNoAdsPurchased(this));

            Button buy = new Button(this);
            buy.setText(R.string.menu_premium);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adManager.disableAds();
                }
            });
            setContentView(buy);
        }

        @Override
        protected void onDestroy() {
            adManager.destroyAds();
            super.onDestroy();
        }
    }
}
