/*
 * String-valued drive field built on the plain base type.
 */
package drive.metadata;

public class StringMetadataField extends fields.BaseDriveField<String> {
	 public StringMetadataField(String name, int minApiLevel) {
		    super(name, minApiLevel);
		  }
}
