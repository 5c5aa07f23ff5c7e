package jp.co.welrofen.android.util;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtil {

	/**
	 * The time as "yyyy/MM/dd HH:mm:ss" in the calendar's own zone. The adapters read the digits
	 * back at these fixed offsets, so the result is absolute whatever now is.
	 */
	public static String buildDateString(Calendar time, Calendar now) {
		return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d",
				time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1,
				time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
				time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
	}

	/**
	 * A wait in whole minutes, rounded up, such as "12分"; "0分" when nothing is left.
	 */
	public static String buildMinutes(int seconds) {
		int minutes = seconds <= 0 ? 0 : (seconds + 59) / 60;
		return minutes + "分";
	}
}
