/*
 * Field whose write-open scopes are five dotted sub-names of its own name, such as
 * name.permissionId and name.displayName, and which has no read scopes.
 */
package drive.metadata;

import com.google.android.gms.common.internal.ReflectedParcelable;

import java.util.Arrays;
import java.util.Collections;

public final class PermissionsMetadataField extends ReflectedParcelableMetadataField<ReflectedParcelable> {
	 public PermissionsMetadataField(String name, int minApiLevel) {
		    super(name, Arrays.asList(new String[] { qualifiedName(name, "permissionId"), qualifiedName(name, "displayName"), qualifiedName(name, "picture"), qualifiedName(name, "isAuthenticatedUser"), qualifiedName(name, "emailAddress") }), Collections.emptyList(), 6000000);
		  }
	 
	 /**
	  * Joins the two parts with a dot, so ("perms", "picture") gives "perms.picture"; the builder
	  * capacity counts the dot plus both lengths.
	  */
	 private static String qualifiedName(String name, String subName) {
		    return (new StringBuilder(1 + String.valueOf(name).length() + String.valueOf(subName).length())).append(name).append(".").append(subName).toString();
		  }
}
