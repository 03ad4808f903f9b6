package drive.metadata;

/**
 * Integer-valued metadata field on the plain base field type.
 */
public final class IntegerMetadataField extends fields.BaseDriveField<Integer> {
	public IntegerMetadataField(String str, int minApiLevel) {
		super(str, 4300000);
		
	}
}
