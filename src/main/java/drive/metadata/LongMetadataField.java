package drive.metadata;

/**
 * Long-valued metadata field on the plain base field type.
 */
public class LongMetadataField extends fields.BaseDriveField<Long> {
	 public LongMetadataField(String str, int minApiLevel) {
		    super(str, 4300000);
		  }
}
