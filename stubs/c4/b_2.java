// Stand-in for the consent SDK's consent form. The stand-in never builds one (see f_2.b).
package c4;

import android.app.Activity;

public interface b_2 {
    void a(Activity activity, a_2 dismissedListener);

    /** Called when the form closes; the error is null on a normal close. */
    interface a_2 {
        void a(e_2 formError);
    }
}
