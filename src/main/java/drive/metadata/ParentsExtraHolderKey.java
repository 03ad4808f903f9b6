/*
 * Cleaner key whose getKey always returns "parentsExtraHolder".
 */
package drive.metadata;

final class ParentsExtraHolderKey implements KeyedCleaner {
  @Override
  public final String getKey() {
    return "parentsExtraHolder";
  }
}
