package drive.metadata;

import java.util.Date;

/**
 * Date-valued field built on the ordered base field type.
 */
public class DateMetadataField extends fields.OrderedDriveField<Date> {
	 public DateMetadataField(String str, int minApiLevel) {
		    super(str, minApiLevel);
		  }
}
