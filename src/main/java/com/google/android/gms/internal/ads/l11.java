/*
 * Receives ad lifecycle callbacks through six interfaces and forwards some of them to the sf0 held
 * in c; callbacks with empty bodies are ignored. L passes along the session taken from the
 * AdSessionHolder, while i and m pass straight through to c. No state changes after construction
 * beyond the two final references.
 */
package com.google.android.gms.internal.ads;

import analytics.AdSessionHolder;
import com.google.android.gms.ads.internal.client.zza;
import com.google.android.gms.ads.internal.client.zzl;

public final class l11 implements y51, zza, i71, e51, j41, w91 {
    private final AdSessionHolder b;
    private final sf0 c;

    public l11(AdSessionHolder sessionHolder, sf0 controller) {
        this.b = sessionHolder;
        this.c = controller;
    }

    @Override
    public final void F(xn info) {
    }

    @Override
    public final void L(ps2 details) {
        // The session is read from the holder on each call rather than once in the constructor.
        this.c.k(this.b.getSession());
    }

    @Override
    public final void N(xn info) {
        this.c.i();
    }

    @Override
    public final void b(boolean enabled) {
    }

    @Override
    public final void f(wb0 item, String text, String extra) {
    }

    @Override
    public final void h0(xn info) {
        this.c.g();
    }

    public final String i() {
        return this.c.c();
    }

    public final void m(zzl request) {
        this.c.j(request);
    }

    @Override
    public final void onAdClicked() {
        this.c.d();
    }

    @Override
    public final void t(boolean enabled) {
    }

    @Override
    public final void t0(zzbvg data) {
    }

    @Override
    public final void zza() {
        this.c.e();
    }

    @Override
    public final void zzb() {
    }

    @Override
    public final void zzc() {
    }

    @Override
    public final void zze() {
    }

    @Override
    public final void zzf() {
    }

    @Override
    public final void zzh() {
    }

    @Override
    public final void zzq() {
        this.c.f();
    }

    @Override
    public final void zzr() {
        this.c.h(true);
    }
}
