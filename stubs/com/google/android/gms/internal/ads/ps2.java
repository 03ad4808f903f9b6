// Stand-in for a Mobile Ads SDK internal type: the ad details object passed to l11.L.
package com.google.android.gms.internal.ads;

public class ps2 {
}
