package drive.metadata;

import java.util.Collections;

/**
 * The field's own name is its single write scope; it has no read-only scopes.
 */
public final class SingletonStringField extends fields.ScopedDriveField<String> {
	public SingletonStringField(String str, int minApiLevel) {
		super(str, Collections.singleton(str),Collections.emptySet(), 4300000);
	}
}
