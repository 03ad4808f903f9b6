/*
 * Builds, once during class initialization, a lookup from field name to field object and from
 * cleaner key to cleaner, and then answers name lookups through getField. The static block
 * registers all field objects first and the two cleaners last. Both register methods throw when a
 * name or key repeats, so a duplicate makes the class fail to initialize. The maps are written
 * only from that block.
 */
package drive.metadata;

import com.google.android.gms.internal.drive.d0_2;
import com.google.android.gms.internal.drive.h_2;
import com.google.android.gms.internal.drive.t_2;
import com.google.android.gms.internal.drive.v_2;

import java.util.HashMap;
import java.util.Map;

public final class FieldRegistry {

    private static final Map<String, fields.DriveField<?>> fieldsByName = new HashMap<>();
    private static final Map<String, KeyedCleaner> cleanersByKey = new HashMap<>();

	  private static void registerCleaner(KeyedCleaner keyedCleaner) {
	    // put has already stored the new cleaner by the time it reports a previous one, so the
	    // duplicate is detected after the replacement and the method then throws.
	    if (cleanersByKey.put(keyedCleaner.getKey(), keyedCleaner) != null) {
	      String key = keyedCleaner.getKey();
	      // The capacity of 46 is the length of the two fixed message pieces, 18 and 28
	      // characters, plus the length of the key.
	      throw new IllegalStateException(new StringBuilder(46 + String.valueOf(key).length()).append("A cleaner for key ").append(key).append(" has already been registered").toString());
	    }
	  }

	  private static void registerField(fields.DriveField<?> field) {
	    if (fieldsByName.containsKey(field.getName())) {
	      String name = String.valueOf(field.getName());
	      // An empty name produces the bare message with nothing appended.
	      throw new IllegalArgumentException(name.length() != 0 ? "Duplicate field name registered: ".concat(name) : "Duplicate field name registered: ");
	    }
	    fieldsByName.put(field.getName(), field);
	  }

	  /**
	   * Names that were never registered return null.
	   */
	  public static fields.DriveField<?> getField(String name) {
	    return fieldsByName.get(name);
	  }

	  static {
	    registerField(h_2.a);
	    registerField(h_2.G);
	    registerField(h_2.x);
	    registerField(h_2.E);
	    registerField(h_2.H);
	    registerField(h_2.n);
	    registerField(h_2.m);
	    registerField(h_2.o);
	    registerField(h_2.p);
	    registerField(h_2.q);
	    registerField(h_2.k);
	    registerField(h_2.s);
	    registerField(h_2.t);
	    registerField(h_2.u);
	    registerField(h_2.C);
	    registerField(h_2.b);
	    registerField(h_2.z);
	    registerField(h_2.d);
	    registerField(h_2.l);
	    registerField(h_2.e);
	    registerField(h_2.f);
	    registerField(h_2.g);
	    registerField(h_2.h);
	    registerField(h_2.w);
	    registerField(h_2.r);
	    registerField(h_2.y);
	    registerField(h_2.A);
	    registerField(h_2.B);
	    registerField(h_2.D);
	    registerField(h_2.I);
	    registerField(h_2.J);
	    registerField(h_2.j);
	    registerField(h_2.i);
	    registerField(h_2.F);
	    registerField(h_2.v);
	    registerField(h_2.c);
	    registerField(h_2.K);
	    registerField(h_2.L);
	    registerField(h_2.M);
	    registerField(h_2.N);
	    registerField(h_2.O);
	    registerField(h_2.P);
	    registerField(h_2.Q);
	    registerField(v_2.a);
	    registerField(v_2.c);
	    registerField(v_2.d);
	    registerField(v_2.e);
	    registerField(v_2.b);
	    registerField(v_2.f);
	    registerField(d0_2.a);
	    registerField(d0_2.b);
	    registerCleaner(AccountKey.CLEANER);
	    registerCleaner(t_2.e);
	  }
}
