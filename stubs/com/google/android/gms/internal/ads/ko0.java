// Stand-in for the Mobile Ads SDK's source that oo0 casts its r84 to: it hands out one value.
package com.google.android.gms.internal.ads;

public class ko0 implements r84 {
    private final Object value;

    public ko0(Object value) {
        this.value = value;
    }

    public Object a() {
        return value;
    }
}
