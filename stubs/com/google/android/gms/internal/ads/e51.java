// Stand-in for a Mobile Ads SDK internal listener that l11 implements (flag callbacks).
package com.google.android.gms.internal.ads;

public interface e51 {
    void b(boolean enabled);

    void t(boolean enabled);
}
