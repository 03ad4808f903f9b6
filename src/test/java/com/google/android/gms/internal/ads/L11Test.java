package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;

import analytics.AdSessionHolder;
import com.google.android.gms.ads.internal.client.zzl;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class L11Test {

    @Test
    public void eachForwardedCallbackReachesTheController() {
        Object session = new Object();
        zzl request = new zzl();
        sf0 controller = new sf0("ctl");
        l11 callbacks = new l11(new AdSessionHolder(session), controller);
        callbacks.L(new ps2());
        callbacks.N(new xn());
        callbacks.h0(new xn());
        assertEquals("ctl", callbacks.i());
        callbacks.m(request);
        callbacks.onAdClicked();
        callbacks.zza();
        callbacks.zzq();
        callbacks.zzr();
        callbacks.F(new xn());
        callbacks.zzh();
        List<List<Object>> expected = Arrays.asList(Arrays.asList("k", session), Arrays.<Object>asList("i"),
                Arrays.<Object>asList("g"), Arrays.<Object>asList("c"), Arrays.asList("j", request),
                Arrays.<Object>asList("d"), Arrays.<Object>asList("e"), Arrays.<Object>asList("f"),
                Arrays.<Object>asList("h", true));
        assertEquals(expected, controller.calls);
    }
}
