// Stand-in for a Mobile Ads SDK internal listener that l11 implements (more lifecycle callbacks).
package com.google.android.gms.internal.ads;

public interface w91 {
    void zzh();

    void zzq();

    void zzr();
}
