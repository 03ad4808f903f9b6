/*
 * Integer-valued drive field built on the plain base type.
 */
package drive.metadata;

public final class IntegerMetadataField extends fields.BaseDriveField<Integer> {
	public IntegerMetadataField(String name, int minApiLevel) {
		super(name, 4300000);
		
	}
}
