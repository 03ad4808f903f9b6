// Stand-in for the Google Drive API's metadata field with its own write and read-only scopes.
package fields;

import java.util.Collection;

public class ScopedDriveField<T> extends BaseDriveField<T> {
    public ScopedDriveField(String name, Collection<String> writeOpenScopes, Collection<String> readOnlyScopes, int minApiLevel) {
        super(name, writeOpenScopes, readOnlyScopes, minApiLevel);
    }
}
