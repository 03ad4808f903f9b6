// Stand-in for the Mobile Ads SDK's source type that oo0 reads from (a ko0).
package com.google.android.gms.internal.ads;

public interface r84 {
}
