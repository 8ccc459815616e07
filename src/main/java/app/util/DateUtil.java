package app.util;

import app.GameEngine;
import app.catalog.UnitStrings;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats and parses dates in GameEngine.timeZone when it is set, else the default zone. Units
 * differ: format methods and parseIsoUtc use milliseconds, parseDate returns seconds.
 */
public class DateUtil
{
	/**
	 * @param time     in milliseconds since 1970
	 * @param y        include the date (year, month and day)?
	 * @param h        include hour?
	 * @param m        include minute?
	 * @param s        include second?
	 */
	public static String formatDateTime(long time, boolean y, boolean h, boolean m, boolean s)
	{
		// Builds the date, then a space, then the chosen time parts joined by ':' only between
		// them. All flags give "2006-10-28 12:32:45", only h and s give "12:45", and no flags give
		// "".
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The zone is set after setTime; the instant is kept and the fields are read in the new
		// zone.
		if (GameEngine.timeZone != null)
			cal.setTimeZone(GameEngine.timeZone);
		StringBuffer buf = new StringBuffer();
		if (y)
		{
			int year = cal.get(Calendar.YEAR);
			buf.append(year);
			buf.append('-');
			// Calendar.MONTH is zero-based, so January reads 0 and prints "01".
			int month = cal.get(Calendar.MONTH) + 1;
			if (month < 10)
				buf.append(0);
			buf.append(month);
			buf.append('-');
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day < 10)
				buf.append(0);
			buf.append(day);
		}
		if (y && (h || m || s))
			buf.append(' ');
		if (h)
		{
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			if (hours < 10)
				buf.append(0);
			buf.append(hours);
		}
		if (m)
		{
			if (h)
				buf.append(':');
			int minutes = cal.get(Calendar.MINUTE);
			if (minutes < 10)
				buf.append('0');
			buf.append(minutes);
		}
		if (s)
		{
			if (h || m)
				buf.append(':');
			int seconds = cal.get(Calendar.SECOND);
			if (seconds < 10)
				buf.append('0');
			buf.append(seconds);
		}
		return buf.toString();
	}

	/**
	 * Format a specified time in yyyy-mm-dd hh:mm:ss format.
	 * @param time the time to format, in milliseconds since 1970
	 */
	public static String formatTimestamp(long time)
	{
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (GameEngine.timeZone != null)
			cal.setTimeZone(GameEngine.timeZone);
		StringBuffer buf = new StringBuffer();
		buf.append(cal.get(Calendar.YEAR));
		buf.append('-');
		if (cal.get(Calendar.MONTH) + 1 < 10)
			buf.append('0');
		buf.append(cal.get(Calendar.MONTH) + 1);
		buf.append('-');
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			buf.append('0');
		buf.append(cal.get(Calendar.DAY_OF_MONTH));
		buf.append(' ');
		if (cal.get(Calendar.HOUR_OF_DAY) < 10)
			buf.append('0');
		buf.append(cal.get(Calendar.HOUR_OF_DAY));
		buf.append(':');
		if (cal.get(Calendar.MINUTE) < 10)
			buf.append('0');
		buf.append(cal.get(Calendar.MINUTE));
		buf.append(':');
		if (cal.get(Calendar.SECOND) < 10)
			buf.append('0');
		buf.append(cal.get(Calendar.SECOND));
		return buf.toString();
	}

	/**
	 * Y, m, d, h, H, i and s are replaced by fields and every other character is copied. There is
	 * no escape, so these letters in literal text are replaced too. "Y-m-d H:i" gives "2006-10-28
	 * 12:32".
	 */
	public static String formatWithPattern(long time, String pattern)
	{
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (GameEngine.timeZone != null)
			cal.setTimeZone(GameEngine.timeZone);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++)
		{
			switch (pattern.charAt(i))
			{
				case 'Y': // year
					buf.append(cal.get(Calendar.YEAR));
					break;
				case 'm': // month
					if (cal.get(Calendar.MONTH) + 1 < 10)
						buf.append('0');
					buf.append(cal.get(Calendar.MONTH) + 1);
					break;
				case 'd': // day
					if (cal.get(Calendar.DAY_OF_MONTH) < 10)
						buf.append('0');
					buf.append(cal.get(Calendar.DAY_OF_MONTH));
					break;
				case 'h': // hour
					// HOUR runs 0 to 11 with no AM/PM marker; 0 is shown as 12, so midnight and
					// noon both print "12".
					int hours = cal.get(Calendar.HOUR);
					if (hours == 0)
						hours = 12;
					if (hours < 10)
						buf.append('0');
					buf.append(hours);
					break;
				case 'i': // minute
					if (cal.get(Calendar.MINUTE) < 10)
						buf.append('0');
					buf.append(cal.get(Calendar.MINUTE));
					break;
				case 's': // second
					if (cal.get(Calendar.SECOND) < 10)
						buf.append('0');
					buf.append(cal.get(Calendar.SECOND));
					break;
				case 'H': // hour
					if (cal.get(Calendar.HOUR_OF_DAY) < 10)
						buf.append('0');
					buf.append(cal.get(Calendar.HOUR_OF_DAY));
					break;
				default:
					buf.append(pattern.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Format a specified time in ISO UTC format: yyyy-mm-ddThh:mm:ssZ.
	 * @param time the time to format, in milliseconds since 1970
	 */
	public static String formatIsoUtc(long time)
	{
		Calendar cal = Calendar.getInstance();
		// Always GMT, ignoring GameEngine.timeZone, so the trailing 'Z' holds.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(new java.util.Date(time));
		StringBuffer buf = new StringBuffer();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		buf.append(year);
		buf.append('-');
		if (month < 10)
			buf.append(0);
		buf.append(month);
		buf.append('-');
		if (day < 10)
			buf.append(0);
		buf.append(day);
		buf.append('T');
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		if (hours < 10)
			buf.append(0);
		buf.append(hours);
		buf.append(':');
		if (minutes < 10)
			buf.append(0);
		buf.append(minutes);
		buf.append(':');
		if (seconds < 10)
			buf.append(0);
		buf.append(seconds);
		buf.append('Z');
		return buf.toString();
	}

	/** @return true if the specified string matches the specified pattern. */
	public static boolean matchesPattern(String str, String pattern)
	{
		// Checks shape only. Y takes 4 characters and the other field letters take 2, each parsed
		// as an int; other pattern characters must match exactly. Input after the pattern's end is
		// not checked, and running past the string's end throws and gives false.
		try
		{
			for (int p = 0, i = 0; i < pattern.length(); i++)
			{
				char c = pattern.charAt(i);
				String s;
				switch (c)
				{
					case 'Y': // year
						// Arguments evaluate left to right, so p is read as the start before p +=
						// 4 moves it.
						s = str.substring(p, p += 4);
						Integer.parseInt(s);
						break;
					case 'm': // month
					case 'd': // day
					case 'i': // minute
					case 's': // second
					case 'y': // year
					case 'H': // hour
						s = str.substring(p, p += 2);
						Integer.parseInt(s);
						break;
					default:
						if (str.charAt(p) == pattern.charAt(i))
							p++;
						else
							return false;
				}
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}
	
	/** @return true if the specified string is a valid date. */
	public static boolean isValidDate(String str, String pattern)
	{
		// Range-checks month, hour, minute and second (0 to 60), then the day against the month;
		// year is unchecked. With no 'm' in the pattern month stays 0 and the day is not checked.
		try
		{
			int year = 0;
			int month = 0;
			int day = 0;
			for (int p = 0, i = 0; i < pattern.length(); i++)
			{
				char c = pattern.charAt(i);
				switch (c)
				{
					case 'Y': // year
						year = Integer.parseInt(str.substring(p, p + 4));
						p += 4;
						break;
					case 'm': // month
						month = Integer.parseInt(str.substring(p, p + 2));
						if (month < 1 || month > 12)
							throw new Exception("");
						p += 2;
						break;
					case 'd': // day
						day = Integer.parseInt(str.substring(p, p + 2));
						p += 2;
						break;
					case 's': // second
					case 'i': // minute
						int minSec = Integer.parseInt(str.substring(p, p + 2));
						if (minSec > 60 || minSec < 0)
							throw new Exception("");
						p += 2;
						break;
					case 'H': // hour
						int hour = Integer.parseInt(str.substring(p, p + 2));
						if (hour > 23 || hour < 0)
							throw new Exception("");
						p += 2;
						break;
					case 'y': // year
						year = 2000 + Integer.parseInt(str.substring(p, p + 2));
						p += 2;
						break;
					default:
						p += 1;
						break;
				}
			}	
			boolean isLeapYear = false;
			// For whole years this equals year % 4 == 0, also before 2000: 1900 is not leap, 2000
			// and 2024 are.
			if ((year - 2000) % 4 == 0)
				isLeapYear = year % 100 != 0 || year % 400 == 0;
			switch (month)
			{
				case 2: 
					if (isLeapYear)
					{
						if (day < 1 || day > 29)
							throw new Exception("");
					}
					else
					{
						if (day < 1 || day > 28)
							throw new Exception("");
					}
					break;
				case 1: case 3: case 5: case 7: case 8: case 10: case 12:
					if (day < 1 || day > 31)
						throw new Exception("");
					break;
				case 4: case 6: case 9: case 11:
					if (day < 1 || day > 30)
						throw new Exception("");
					break;
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Parse a string containing a date in the engine's time zone into seconds since 1970.
	 * @param dateStr the date in the specified format.
	 * @param format format must only contain numbers and the following letters:
	 *<code><ul>
	 *<li>Y - year
	 *<li>y - two-digit year after 2000
	 *<li>m - month
	 *<li>d - day
	 *<li>H - hour
	 *<li>i - minute
	 *<li>s - second
	 *</ul></code><p>
	 *E.g. "Y-m-d" for yyyy-mm-dd
	 */
	public static long parseDate(String dateStr, String format)
	{
		return parseDateInZone(dateStr, format, GameEngine.timeZone);
	}
	
	/**
	 * Parse a string containing a date in a specified zone into seconds since 1970.
	 * @param dateStr the date in the specified format.
	 * @param format format must only contain numbers and the following letters:
	 *<code><ul>
	 *<li>Y - year
	 *<li>y - two-digit year after 2000
	 *<li>m - month
	 *<li>d - day
	 *<li>H - hour
	 *<li>i - minute
	 *<li>s - second
	 *</ul></code><p>
	 *E.g. "Y-m-d" for yyyy-mm-dd
	 * @param zone the time zone. If null, the default time zone is used.
	 */
	public static long parseDateInZone(String dateStr, String format, TimeZone zone)
	{
		int p = 0;
		Calendar cal = Calendar.getInstance();
		// Non-lenient, so month 13 or February 30 throws IllegalArgumentException from
		// getTimeInMillis instead of rolling over.
		cal.setLenient(false);
		if (zone != null)
			cal.setTimeZone(zone);
		// Clears the current time so fields absent from the format read as defaults such as
		// midnight; the zone set above is kept.
		cal.clear();
		for (int c, i = 0; i < format.length(); i++)
		{
			switch (c = format.charAt(i))
			{
				case 'Y':
					cal.set(Calendar.YEAR, 
						Integer.parseInt(dateStr.substring(p, p += 4)));
					break;
				case 'y': 
					cal.set(Calendar.YEAR, 
						2000 + Integer.parseInt(dateStr.substring(p, p += 2)));
					break;
				case 'm':
					cal.set(Calendar.MONTH, 
						Integer.parseInt(dateStr.substring(p, p += 2)) - 1);
					break;
				// 's', 'i', 'd' and 'H' fall through to one set call. Each maps c to its Calendar
				// field only while c still holds its own letter, which works because those field
				// constants never equal these letters.
				case 's':
					c = Calendar.SECOND;
				case 'i':
					if (c == 'i')
						c = Calendar.MINUTE;
				case 'd':
					if  (c == 'd')
						c = Calendar.DAY_OF_MONTH;
				case 'H':
					if  (c == 'H')
						c = Calendar.HOUR_OF_DAY;
					cal.set(c, 
						Integer.parseInt(dateStr.substring(p, p += 2)));
					break;
				// Any other format character skips one input character.
				default: p++; break;
			}
		}
		// Truncated to whole seconds, unlike parseIsoUtc, which returns milliseconds.
		return cal.getTimeInMillis() / 1000;
	}
	
	/**
	 * Parse a string containing an ISO UTC date into milliseconds since 1970.
	 * @param dateStr the date in ISO UTC format: yyyy-mm-ddThh:mm:ssZ.
	 * Note that the GMT zone is assumed no matter what the zone is.
	 */
	public static long parseIsoUtc(String dateStr)
	{
		long time;
		// An offset after '+' or '-' becomes extra elements that are never read; the time is
		// always taken as GMT.
		String[] arr = FileUtil.split(dateStr, new char[]{'-', 'T', ':', 'Z', '+', '-'});
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.clear();
		if (arr.length > 0)
			cal.set(Calendar.YEAR, Integer.parseInt(arr[0]));
		if (arr.length > 1)
			cal.set(Calendar.MONTH, Integer.parseInt(arr[1]) - 1);
		if (arr.length > 2)
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arr[2]));
		if (arr.length > 3)
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arr[3])); 
		if (arr.length > 4)
			cal.set(Calendar.MINUTE, Integer.parseInt(arr[4])); 
		if (arr.length > 5)
			cal.set(Calendar.SECOND, (int)Float.parseFloat(arr[5])); 
		time = cal.getTime().getTime(); // msecs since 1970
		return time;
	}

	/**
	 * Check if the specified date/time is in the future
	 * @param dateTime on yyyy-mm-dd format
	 * @param errorIfInvalidDate return value if the date/time is invalid
	 */
	public static boolean isLaterThan(String dateTime, long seconds, boolean errorIfInvalidDate)
	{
		try
		{
			// parseDate gives midnight of that day in the engine zone, in seconds, so today's date
			// is not in the future. Any parse or range error returns errorIfInvalidDate.
			long date = DateUtil.parseDate(dateTime, "Y-m-d");
			long time = System.currentTimeMillis() / 1000L;
			return date > time + seconds;
		}
		catch (Exception ex)
		{
			return errorIfInvalidDate;
		}
	}
	
	/**
	 * Check if the specified date/time is in the future
	 * @param dateTime on yyyy-mm-dd format
	 * @param errorIfInvalidDate return value if the date/time is invalid
	 */
	public static boolean isInFuture(String dateTime, boolean errorIfInvalidDate)
	{
		return isLaterThan(dateTime, 0, errorIfInvalidDate);
	}
	
	/**
	 * Check if the specified date/time is in the past
	 * @param dateTime on yyyy-mm-dd format
	 * @param seconds If this value is not 0, return true only if dateTime is at least this many seconds before the present
	 * @param errorIfInvalidDate return value if the date/time is invalid
	 */
	public static boolean isEarlierThan(String dateTime, long seconds, boolean errorIfInvalidDate)
	{
		try
		{
			// True only if that midnight plus seconds is before now; seconds 86400 needs the date
			// to be over a day ago.
			long date = DateUtil.parseDate(dateTime, "Y-m-d");
			long time = System.currentTimeMillis() / 1000L;
			return date + seconds < time;
		}
		catch (Exception ex)
		{
			return errorIfInvalidDate;
		}
	}
	
	/**
	 * Check if the specified date/time is in the past
	 * @param dateTime on yyyy-mm-dd format
	 * @param errorIfInvalidDate return value if the date/time is invalid
	 */
	public static boolean isInPast(String dateTime, boolean errorIfInvalidDate)
	{
		return isEarlierThan(dateTime, 0, errorIfInvalidDate);
	}
	
	/**
	 * Get a native Calendar from the specified time.
	 * @param time a Calendar will be created with this time
	 * @return Calendar a new Calendar instance
	 */
	public static Calendar getCalendar(long time)
	{
		java.util.Date date = new java.util.Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (GameEngine.timeZone != null)
			cal.setTimeZone(GameEngine.timeZone);
		return cal;
	}
	
	/**
	 * @param time the time to format, in milliseconds since 1970
	 * @return the short time representation of the specified time. Examples:<br>
	 * 12:32:45 (if on the same day)<br>
	 * 10-28 12:32 (if in the same year)<br>
	 * 2006-10-28 (if in another year)
	 */
	public static String formatShortTime( long time )
	{
		// Uses the 19-character "yyyy-mm-dd hh:mm:ss" form and compares it with
		// GameEngine.startTime, not the current clock.
		String timeStr;
		timeStr = formatDateTime( time, true, true, true, true );
		String currentStr = formatDateTime( GameEngine.startTime, true, true, true, true );
		// Same day drops the date, leaving "12:32:45". Same year drops "yyyy-" and is cut to 11
		// characters, "10-28 12:32". Otherwise the first 11 characters hold the date.
		if (timeStr.substring(0, 10).equals(currentStr.substring(0, 10)))
			timeStr = timeStr.substring( 11 );
		else if (timeStr.substring(0, 5).equals(currentStr.substring(0, 5)))
	    	timeStr = timeStr.substring( 5 );
		if (timeStr.length() > 11)
			timeStr = timeStr.substring(0, 11);
		else if (timeStr.length() > 8)
			timeStr = timeStr.substring(0, timeStr.length() - 3);
		return timeStr;
	}

	/**
	 * Format a duration, using hours and minutes.
	 * Unit ids: 7 hours, 6 minutes.
	 * @param time the duration in seconds
	 * @return the formatted duration
	 */
	public static String formatDuration(int time)
	{
		String s;
		// Over 100 hours shows whole hours. Over 10 hours shows tenths: 45000 s gives 125 / 10.0 =
		// 12.5 hours. Over an hour shows hours and minutes: 3900 gives 1 hour 5 minutes. Below an
		// hour shows whole minutes, so 59 s gives 0.
		if (time > 3600 * 100)
			s = UnitStrings.formatQuantity(7, time / 3600);
		else if (time > 100 * 360)
			s = UnitStrings.formatQuantity(7, time / 360 / 10.0);
		else if (time > 3600)
			s = UnitStrings.formatQuantity(7, time / 3600)
				+ ' ' 
				+ UnitStrings.formatQuantity(6, time % 3600 / 60);
		else if (time == 3600)
			s = UnitStrings.formatQuantity(7, 1.0);
		else
			s = UnitStrings.formatQuantity(6, time / 60);
		return s;
	}
	
	/**
	 * Format a duration without a separator between hours and minutes.
	 * Unit ids: 7 hours, 6 minutes, 5 seconds.
	 * @param time the duration in seconds
	 * @return the formatted duration
	 */
	public static String formatDurationShort(int time)
	{
		String s;
		// Same thresholds as formatDuration, with no space between hours and minutes; up to 60 s
		// is shown in seconds.
		if (time > 3600 * 100)
			s = UnitStrings.formatQuantity(7, time / 3600);
		else if (time > 100 * 360)
			s = UnitStrings.formatQuantity(7, time / 360 / 10.0);
		else if (time > 3600)
			s = UnitStrings.formatQuantity(7, time / 3600)
				+ UnitStrings.formatQuantity(6, time % 3600 / 60);
		else if (time == 3600)
			s = UnitStrings.formatQuantity(7, 1.0);
		else if (time > 60)
			s = UnitStrings.formatQuantity(6, time / 60);
		else
			s = UnitStrings.formatQuantity(5, time);
		return s;
	}

	/**
	 * Format a time value as hours and minutes.
	 * @param time in seconds
	 * @return String hours:minutes (e.g. 3:04 or 1:50)
	 */
	public static String formatMinutesSeconds(int time)
	{
		StringBuffer sb = new StringBuffer();
		// Shows hours and zero-padded minutes, dropping seconds and not capping hours at 24: 3840
		// gives "1:04".
		int min = time % 3600 / 60;
		sb.append(time / 3600);
		sb.append(":");
		if (min <= 9)
			sb.append("0");
		sb.append(min);
		return sb.toString();
	}	
	
	/**
	 * Format a duration as hours and minutes, or as minutes and seconds when under an hour.
	 * Unit ids: 7 hours, 6 minutes, 5 seconds.
	 * @param time the duration in seconds
	 * @return the formatted duration
	 */
	public static String formatDurationLong(int time)
	{
		String s;
		String hour;
		// Over 10 hours shows whole hours, over 1 hour shows hours and minutes, else minutes and
		// seconds: 125 gives 2 minutes 5 seconds, and exactly 3600 gives 60 minutes 0 seconds.
		if (time > 3600 * 10)
		{
			s = UnitStrings.formatQuantityLocalized(7, time / 3600);
		}
		else if (time > 3600)
		{
			hour = UnitStrings.formatQuantityLocalized(7, time / 3600);
			int minutes = time % 3600 / 60;
			s = hour + GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
					+ UnitStrings.formatQuantity(6, minutes);
		}
		else
		{
			// In this branch hour holds the minutes and minutes holds the seconds.
			hour = UnitStrings.formatQuantityLocalized(6, time / 60);
			int minutes = time % 60;
			s = hour + GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
					+ UnitStrings.formatQuantity(5, minutes);
		}
		return s;
	}	

	public static String getFormatDate(long time, String pattern)
	{
		return formatWithPattern(time, pattern);
	}
}
