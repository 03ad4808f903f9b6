// Stand-in for the Google Drive API's metadata field whose values can be ordered.
package fields;

public class OrderedDriveField<T> extends BaseDriveField<T> {
    public OrderedDriveField(String name, int minApiLevel) {
        super(name, minApiLevel);
    }
}
