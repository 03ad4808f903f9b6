/*
 * Abstract base for fields whose values are ReflectedParcelable objects; the constructor passes
 * the name, scope collections and level through unchanged.
 */
package drive.metadata;

import com.google.android.gms.common.internal.ReflectedParcelable;

import java.util.Collection;

public abstract class ReflectedParcelableMetadataField<T extends ReflectedParcelable> extends fields.BaseDriveField<T> {
	  public ReflectedParcelableMetadataField(String name, Collection<String> writeOpenScopes, Collection<String> readScopes, int minApiLevel) {
	    super(name, writeOpenScopes, readScopes, minApiLevel);
	  }
}
