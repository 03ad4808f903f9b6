// Stand-in for the Mobile Ads SDK's ad request that l11 hands to its controller.
package com.google.android.gms.ads.internal.client;

public class zzl {
}
