/*
 * String field whose write-open scope set holds only its own name and whose read scope set is
 * empty.
 */
package drive.metadata;

import java.util.Collections;

public final class SingletonStringField extends fields.ScopedDriveField<String> {
	public SingletonStringField(String name, int minApiLevel) {
		super(name, Collections.singleton(name),Collections.emptySet(), 4300000);
	}
}
