// Stand-in for a Mobile Ads SDK internal listener that l11 implements (ad info callbacks).
package com.google.android.gms.internal.ads;

public interface y51 {
    void F(xn info);

    void N(xn info);

    void h0(xn info);
}
