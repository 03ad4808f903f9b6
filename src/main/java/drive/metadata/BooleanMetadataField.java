/*
 * Boolean-valued drive field; the second constructor also hands write-open and read-only scope
 * name collections to the base.
 */
package drive.metadata;

import java.util.Collection;

public class BooleanMetadataField extends fields.BaseDriveField<Boolean> {
    public BooleanMetadataField(String name, int minApiLevel) {
        super(name, minApiLevel);
    }

    public BooleanMetadataField(String name, Collection<String> writeOpenScopes, Collection<String> readOnlyScopes, int minApiLevel) {
        super(name, writeOpenScopes, readOnlyScopes, 7000000);
    }
}
