// Stand-in for the Mobile Ads SDK's H5 ads manager interface that o00.R1 returns.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface n00 extends IInterface {
}
