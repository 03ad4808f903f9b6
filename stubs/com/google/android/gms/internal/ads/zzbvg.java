// Stand-in for a Mobile Ads SDK internal type: the data parcel passed to l11.t0.
package com.google.android.gms.internal.ads;

public class zzbvg {
}
