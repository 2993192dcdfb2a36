package mitavo.analytics.monitor;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * String helpers shared by the monitor.
 */
class StringUtil {
	private StringUtil() {
	}

	static boolean IsNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Null stays null; a longer string is cut to max characters.
	 */
	static String Chop(String value, int max) {
		if (value == null || value.length() <= max) {
			return value;
		}
		return value.substring(0, max);
	}

	static String OrEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Keeps trailing empty parts; null gives an empty array.
	 */
	static String[] Split(String value, String regex) {
		if (value == null) {
			return new String[0];
		}
		return value.split(regex, -1);
	}

	/**
	 * At most max characters; null gives "".
	 */
	static String GetStringExtract(String value, int max) {
		return OrEmpty(Chop(value, max));
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" in UTC.
	 */
	static String ToNiceDateTime(Calendar time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time.getTime());
	}

	/**
	 * Joins the function's result for each item with the separator. An item whose function throws
	 * is left out.
	 */
	static String WaypointArrayToString(WaypointWithRuntime[] items, String separator,
			IFunction<WaypointWithRuntime, String> function) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (WaypointWithRuntime item : items) {
			String text;
			try {
				text = function.Callback(item);
			} catch (Exception e) {
				continue;
			}
			sb.append(first ? "" : separator).append(text);
			first = false;
		}
		return sb.toString();
	}

	static byte[] FromBase64String(String value) {
		return Base64.getMimeDecoder().decode(value);
	}
}
