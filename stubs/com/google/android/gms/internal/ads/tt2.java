// Stand-in for the Mobile Ads SDK's helper that oo0 turns its source's value into a string with.
package com.google.android.gms.internal.ads;

public final class tt2 {
    private final String text;

    private tt2(String text) {
        this.text = text;
    }

    public static tt2 d(Object value) {
        return new tt2(String.valueOf(value));
    }

    public String e() {
        return text;
    }
}
