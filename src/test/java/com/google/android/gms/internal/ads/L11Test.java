/*
 * Checks that l11, built from a session holder and an sf0 controller, passes its callbacks on to
 * that controller. A recording subclass of sf0 logs each call with its arguments, and the test
 * compares the whole log, in order, with the expected list.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;

import analytics.AdSessionHolder;
import com.google.android.gms.ads.internal.client.zzl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class L11Test {

    /** Keeps each call it receives, in order: the method's name, then its arguments. */
    static class RecordingController extends sf0 {
        final List<List<Object>> calls = new ArrayList<>();

        private void record(Object... call) {
            calls.add(Arrays.asList(call));
        }

        @Override public void k(Object session) { record("k", session); }
        @Override public void i() { record("i"); }
        @Override public void g() { record("g"); }
        /**
         * Returns a fixed marker, so the test can see that l11.i hands back the controller's c()
         * result and not sf0's null.
         */
        @Override public String c() { record("c"); return "ctl"; }
        @Override public void j(zzl request) { record("j", request); }
        @Override public void d() { record("d"); }
        @Override public void e() { record("e"); }
        @Override public void f() { record("f"); }
        @Override public void h(boolean value) { record("h", value); }
    }

    @Test
    public void eachForwardedCallbackReachesTheController() {
        Object session = new Object();
        zzl request = new zzl();
        RecordingController controller = new RecordingController();
        // The same session object must come out again as the argument of k, which shows that l11
        // reads it through the holder.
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
        // Eleven callbacks above give nine entries, so some of them must reach the controller not
        // at all. List equality also fixes their order.
        List<List<Object>> expected = Arrays.asList(Arrays.asList("k", session), Arrays.<Object>asList("i"),
                Arrays.<Object>asList("g"), Arrays.<Object>asList("c"), Arrays.asList("j", request),
                Arrays.<Object>asList("d"), Arrays.<Object>asList("e"), Arrays.<Object>asList("f"),
                Arrays.<Object>asList("h", true));
        assertEquals(expected, controller.calls);
    }
}
