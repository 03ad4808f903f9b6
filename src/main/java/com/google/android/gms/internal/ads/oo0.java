/*
 * zzb casts b to ko0, so any other source type throws ClassCastException.
 */
package com.google.android.gms.internal.ads;

public final class oo0 implements e84 {
    private final go0 a;
    private final r84 b;

    @Override
    public final String zzb() {
        return tt2.d(((ko0) b).a()).e();
    }

    public oo0(go0 config, r84 source) {
        a = config;
        b = source;
    }
}
