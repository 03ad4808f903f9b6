// Stand-in for the Mobile Ads SDK's H5 ads manager creator interface that o00 implements.
package com.google.android.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;
import wrapping.ObjectWrapper;

public interface q00 extends IInterface {
    n00 R1(ObjectWrapper wrappedWebView, z40 adRequestParcel, int appVersion, k00 h5Adapter) throws RemoteException;
}
