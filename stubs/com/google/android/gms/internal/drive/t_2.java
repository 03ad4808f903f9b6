// Stand-in for the Google Drive API's holder of a metadata cleaner that FieldRegistry registers.
package com.google.android.gms.internal.drive;

import drive.metadata.KeyedCleaner;

public final class t_2 {
    public static final KeyedCleaner e = () -> "t_2.e";
}
