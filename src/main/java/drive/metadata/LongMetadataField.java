/*
 * Long-valued drive field built on the plain base type.
 */
package drive.metadata;

public class LongMetadataField extends fields.BaseDriveField<Long> {
	 public LongMetadataField(String name, int minApiLevel) {
		    super(name, 4300000);
		  }
}
