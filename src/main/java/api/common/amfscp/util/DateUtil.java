package api.common.amfscp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	// A null time zone formats in the default one.
	public static String formatDate(Date date, String pattern, TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);

		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}

		return format.format(date);
	}

}
