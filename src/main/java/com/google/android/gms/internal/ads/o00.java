/*
 * Client stub for the IH5AdsManagerCreator binder interface. R1 writes the wrapped web view, the
 * request parcel, a fixed int and the adapter into a parcel from C, passes it with code 1 to the
 * inherited G, and turns the binder read back into an n00.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import wrapping.ObjectWrapper;

public final class o00 extends sj implements q00 {
    o00(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.h5.client.IH5AdsManagerCreator");
    }

    @Override
    public final n00 R1(ObjectWrapper wrappedWebView, z40 adRequestParcel, int appVersion, k00 h5Adapter) throws RemoteException {
        Parcel parcel = this.C();
        uj.f(parcel, wrappedWebView);
        uj.f(parcel, adRequestParcel);
        parcel.writeInt(233702000);
        uj.f(parcel, h5Adapter);
        parcel = this.G(1, parcel);
        IBinder binder = parcel.readStrongBinder();
        n00 manager;
        // A null binder yields null; queryLocalInterface returns the object itself for a
        // same-process binder, which is cast directly; any other binder is wrapped in l00.
        if (binder == null) {
            manager = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.h5.client.IH5AdsManager");
            if (localInterface instanceof n00) {
                manager = (n00) localInterface;
            } else {
                manager = new l00(binder);
            }
        }

        // Recycled only after the binder has been read from it.
        parcel.recycle();
        return manager;
    }
}
