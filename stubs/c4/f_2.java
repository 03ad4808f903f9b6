// Stand-in for the consent SDK's entry point: consent information comes from c_2, and no consent
// form can be built, which is told to the failure listener on the main thread.
package c4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {
    private f_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }

    public static void b(Context context, b_2 onLoaded, a_2 onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> onFailed.b(new e_2(3, "No available form can be built")));
    }

    /** A consent form was loaded. */
    public interface b_2 {
        void a(c4.b_2 form);
    }

    /** No consent form could be loaded. */
    public interface a_2 {
        void b(e_2 error);
    }
}
