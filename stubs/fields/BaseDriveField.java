// Stand-in for the Google Drive API's base metadata field: a field known by its name.
package fields;

import java.util.Collection;

public class BaseDriveField<T> implements DriveField<T> {
    private final String name;

    public BaseDriveField(String name, int minApiLevel) {
        this.name = name;
    }

    public BaseDriveField(String name, Collection<String> writeOpenScopes, Collection<String> readOnlyScopes, int minApiLevel) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }
}
