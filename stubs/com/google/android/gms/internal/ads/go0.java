// Stand-in for a Mobile Ads SDK internal type: the configuration held by oo0.
package com.google.android.gms.internal.ads;

public class go0 {
}
