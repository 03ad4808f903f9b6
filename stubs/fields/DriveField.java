// Stand-in for the Google Drive API's metadata field type that drive/metadata builds on.
package fields;

public interface DriveField<T> {
    String getName();
}
