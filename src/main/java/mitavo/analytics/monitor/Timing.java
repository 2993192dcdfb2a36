package mitavo.analytics.monitor;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The clocks the monitor reads: the machine's monotonic uptime and the current UTC time.
 */
class Timing {
	private Timing() {
	}

	/**
	 * The machine's monotonic clock, the time since the system started, not the process's own
	 * uptime.
	 */
	static TimeSpan Uptime() {
		return TimeSpan.FromMilliseconds(System.nanoTime() / 1000000L);
	}

	/**
	 * A new calendar for the current instant in UTC, so callers may change it.
	 */
	static Calendar Now() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
}
