// Stand-in for a Mobile Ads SDK internal type: the ad info object passed to l11's callbacks.
package com.google.android.gms.internal.ads;

public class xn {
}
