// Stand-in for a Mobile Ads SDK internal listener that l11 implements (ad details callbacks).
package com.google.android.gms.internal.ads;

public interface i71 {
    void L(ps2 details);

    void t0(zzbvg data);
}
