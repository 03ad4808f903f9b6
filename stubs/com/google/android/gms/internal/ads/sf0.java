// Stand-in for the Mobile Ads SDK's ad event controller that l11 forwards its callbacks to. It
// keeps every call it receives, in order, with its arguments.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zzl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class sf0 {
    /** Each call received: the method's name followed by its arguments. */
    public final List<List<Object>> calls = new ArrayList<>();
    private final String name;

    public sf0(String name) {
        this.name = name;
    }

    private void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public void k(Object session) {
        record("k", session);
    }

    public void i() {
        record("i");
    }

    public void g() {
        record("g");
    }

    public String c() {
        record("c");
        return name;
    }

    public void j(zzl request) {
        record("j", request);
    }

    public void d() {
        record("d");
    }

    public void e() {
        record("e");
    }

    public void f() {
        record("f");
    }

    public void h(boolean value) {
        record("h", value);
    }
}
