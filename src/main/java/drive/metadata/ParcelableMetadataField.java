/*
 * Drive field holding any Parcelable value, which passes its scope collections and level straight
 * to the scoped base.
 */
package drive.metadata;

import android.os.Parcelable;

import java.util.Collection;

public class ParcelableMetadataField<T extends Parcelable> extends fields.ScopedDriveField<T> {
	  public ParcelableMetadataField(String name, Collection<String> writeOpenScopes, Collection<String> readScopes, int minApiLevel) {
		    super(name, writeOpenScopes, readScopes, minApiLevel);
	  }
}
