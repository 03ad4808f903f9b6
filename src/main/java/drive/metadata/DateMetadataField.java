/*
 * Date-valued drive field built on the ordered base type.
 */
package drive.metadata;

import java.util.Date;

public class DateMetadataField extends fields.OrderedDriveField<Date> {
	 public DateMetadataField(String name, int minApiLevel) {
		    super(name, minApiLevel);
		  }
}
