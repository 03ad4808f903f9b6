// Stand-in for the Mobile Ads SDK's value provider interface that oo0 implements.
package com.google.android.gms.internal.ads;

public interface e84 {
    String zzb();
}
