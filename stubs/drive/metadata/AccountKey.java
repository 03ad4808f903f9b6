// Stand-in for the Google Drive API's account key holder: its cleaner is this package's
// ParentsExtraHolderKey, which FieldRegistry registers through it.
package drive.metadata;

public final class AccountKey {
    public static final KeyedCleaner CLEANER = new ParentsExtraHolderKey();
}
