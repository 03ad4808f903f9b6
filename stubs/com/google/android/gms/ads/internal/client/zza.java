// Stand-in for the Mobile Ads SDK's ad click listener that l11 implements.
package com.google.android.gms.ads.internal.client;

public interface zza {
    void onAdClicked();
}
