// Stand-in for a Mobile Ads SDK internal type: the reward item passed to l11.f.
package com.google.android.gms.internal.ads;

public class wb0 {
}
