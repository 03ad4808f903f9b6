// Stand-in for the Google Drive API's third table of metadata fields: each field has its own
// name, as FieldRegistry registers them.
package com.google.android.gms.internal.drive;

import drive.metadata.StringMetadataField;

public final class d0_2 {
    public static final StringMetadataField a = new StringMetadataField("d0_2.a", 0);
    public static final StringMetadataField b = new StringMetadataField("d0_2.b", 0);
}
