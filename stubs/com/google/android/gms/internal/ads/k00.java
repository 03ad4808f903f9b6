// Stand-in for the Mobile Ads SDK's H5 ad adapter interface that o00.R1 sends.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface k00 extends IInterface {
}
