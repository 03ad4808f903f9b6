// Stand-in for the Mobile Ads SDK's binder proxy to a remote H5 ads manager (o00.R1).
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public final class l00 extends sj implements n00 {
    l00(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.h5.client.IH5AdsManager");
    }
}
