package drive.metadata;

import com.google.android.gms.common.internal.ReflectedParcelable;

import java.util.Arrays;
import java.util.Collections;

/**
 * Write scopes are the field name joined to five sub-names; read-only scopes are empty.
 */
public final class PermissionsMetadataField extends ReflectedParcelableMetadataField<ReflectedParcelable> {
	 public PermissionsMetadataField(String str, int minApiLevel) {
		    super(str, Arrays.asList(new String[] { qualifiedName(str, "permissionId"), qualifiedName(str, "displayName"), qualifiedName(str, "picture"), qualifiedName(str, "isAuthenticatedUser"), qualifiedName(str, "emailAddress") }), Collections.emptyList(), 6000000);
		  }
	 
	 /**
	  * Joins with a dot, e.g. ("owner", "displayName") gives "owner.displayName"; capacity 1
	  * covers the dot.
	  */
	 private static String qualifiedName(String str, String str1) {
		    return (new StringBuilder(1 + String.valueOf(str).length() + String.valueOf(str1).length())).append(str).append(".").append(str1).toString();
		  }
}
