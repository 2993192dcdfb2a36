package mitavo.analytics.monitor;

import java.util.Calendar;

/**
 * Converts between milliseconds since 1970-01-01 UTC and the server's ticks of 100 ns since
 * 0001-01-01.
 */
class TimeConverter {
	/**
	 * Milliseconds from 0001-01-01 to 1970-01-01.
	 */
	private static final long EpochOffsetMilliseconds = 62135596800000L;
	private static final long TicksPerMillisecond = 10000L;

	private TimeConverter() {
	}

	static long millisecondsToTimeTicks(long milliseconds) {
		return (milliseconds + EpochOffsetMilliseconds) * TicksPerMillisecond;
	}

	static long timeTicksToMilliseconds(long ticks) {
		return ticks / TicksPerMillisecond - EpochOffsetMilliseconds;
	}

	/**
	 * False when either is null.
	 */
	static boolean IsSameDate(Calendar first, Calendar second) {
		if (first == null || second == null) {
			return false;
		}
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}
}
