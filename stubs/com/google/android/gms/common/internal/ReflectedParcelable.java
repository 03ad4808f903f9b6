// Stand-in for Play services' marker for parcelables, used by drive/metadata's field types.
package com.google.android.gms.common.internal;

import android.os.Parcelable;

public interface ReflectedParcelable extends Parcelable {
}
