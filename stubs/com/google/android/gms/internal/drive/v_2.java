// Stand-in for the Google Drive API's second table of metadata fields: each field has its own
// name, as FieldRegistry registers them.
package com.google.android.gms.internal.drive;

import drive.metadata.StringMetadataField;

public final class v_2 {
    public static final StringMetadataField a = new StringMetadataField("v_2.a", 0);
    public static final StringMetadataField b = new StringMetadataField("v_2.b", 0);
    public static final StringMetadataField c = new StringMetadataField("v_2.c", 0);
    public static final StringMetadataField d = new StringMetadataField("v_2.d", 0);
    public static final StringMetadataField e = new StringMetadataField("v_2.e", 0);
    public static final StringMetadataField f = new StringMetadataField("v_2.f", 0);
}
