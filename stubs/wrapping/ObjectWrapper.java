// Stand-in for Play services' object wrapper: a local binder that stands for an object handed
// across a binder call (o00 writes it into its request).
package wrapping;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class ObjectWrapper extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
