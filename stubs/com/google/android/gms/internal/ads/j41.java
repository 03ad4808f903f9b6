// Stand-in for a Mobile Ads SDK internal listener that l11 implements (ad lifecycle callbacks).
package com.google.android.gms.internal.ads;

public interface j41 {
    void f(wb0 item, String text, String extra);

    void zza();

    void zzb();

    void zzc();

    void zze();

    void zzf();
}
