// Stand-in for the Mobile Ads SDK's ad event controller that l11 forwards its callbacks to: there
// are no ads here, so it acts on none of them.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zzl;

public class sf0 {
    public void k(Object session) {
    }

    public void i() {
    }

    public void g() {
    }

    /** No ad is served, so there is nothing to name. */
    public String c() {
        return null;
    }

    public void j(zzl request) {
    }

    public void d() {
    }

    public void e() {
    }

    public void f() {
    }

    public void h(boolean value) {
    }
}
