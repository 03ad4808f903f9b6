/*
 * Checks FieldRegistry's lookup by name: every public static field in the three drive field tables
 * must come back as the very same object when asked for by its name, and an unknown name must give
 * null.
 */
package drive.metadata;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.internal.drive.d0_2;
import com.google.android.gms.internal.drive.h_2;
import com.google.android.gms.internal.drive.v_2;

import java.lang.reflect.Field;

import org.junit.Test;

public class FieldRegistryTest {

    @Test
    public void getFieldFindsEachRegisteredFieldByItsName() throws Exception {
        for (Class<?> holder : new Class<?>[] { h_2.class, v_2.class, d0_2.class }) {
            for (Field f : holder.getFields()) {
                fields.DriveField<?> field = (fields.DriveField<?>) f.get(null);
                assertSame(field, FieldRegistry.getField(field.getName()));
            }
        }
        assertNull(FieldRegistry.getField("no such field"));
    }
}
