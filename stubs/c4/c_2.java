// Stand-in for the consent SDK's consent information: there is no consent service here, so the
// answer is always "consent not required" (status 1), told on the main thread.
package c4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    c_2() {
    }

    /** Consent status: 1 not required. */
    public int a() {
        return 1;
    }

    public void b(Activity activity, d_2 params, b_2 onUpdated, a_2 onFailed) {
        new Handler(Looper.getMainLooper()).post(onUpdated::a);
    }

    /** Consent information updated. */
    public interface b_2 {
        void a();
    }

    /** Consent information update failed. */
    public interface a_2 {
        void a(e_2 error);
    }
}
