package jp.co.welrofen.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeUtilTest {

	@Test
	public void buildDateStringHasFixedOffsets() {
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		// clear() zeroes the milliseconds and every other field, so only the fields set next make
		// up the time.
		time.clear();
		time.set(2013, Calendar.JANUARY, 5, 9, 7, 3);
		String s = DateTimeUtil.buildDateString(time, Calendar.getInstance());
		// Only the first 19 characters, the zero-padded date and time, are compared.
		assertEquals("2013/01/05 09:07:03", s.substring(0, 19));
	}

	@Test
	public void buildMinutesRoundsUp() {
		// The argument behaves as seconds, rounded up to whole minutes: negatives and 0 give 0, 1
		// through 60 give 1, and 61 gives 2.
		assertEquals("0分", DateTimeUtil.buildMinutes(-5));
		assertEquals("0分", DateTimeUtil.buildMinutes(0));
		assertEquals("1分", DateTimeUtil.buildMinutes(1));
		assertEquals("1分", DateTimeUtil.buildMinutes(60));
		assertEquals("2分", DateTimeUtil.buildMinutes(61));
	}
}
