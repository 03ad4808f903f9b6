/*
 * Gives each cleaner a string key, and FieldRegistry rejects repeated keys.
 */
package drive.metadata;

public interface KeyedCleaner {
	String getKey();
}
