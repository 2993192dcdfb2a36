package mitavo.analytics.monitor;

import java.io.Serializable;

/**
 * An immutable span on the uptime clock, held in milliseconds. Ticks are the server's unit of
 * 100 ns, so one millisecond is 10,000 ticks.
 */
class TimeSpan implements Serializable {
	private static final long serialVersionUID = 2874533617204358162L;
	private static final long TicksPerMillisecond = 10000L;

	/**
	 * The one shared zero instance; BlockingRestriction compares with it by reference.
	 */
	static final TimeSpan Zero = new TimeSpan(0);

	private final long m_milliseconds;

	private TimeSpan(long milliseconds) {
		m_milliseconds = milliseconds;
	}

	static TimeSpan FromMilliseconds(long milliseconds) {
		return new TimeSpan(milliseconds);
	}

	static TimeSpan FromSeconds(long seconds) {
		return new TimeSpan(seconds * 1000L);
	}

	static TimeSpan FromHours(long hours) {
		return new TimeSpan(hours * 3600L * 1000L);
	}

	static TimeSpan FromTicks(long ticks) {
		return new TimeSpan(ticks / TicksPerMillisecond);
	}

	/**
	 * The total span in milliseconds.
	 */
	long getMilliSeconds() {
		return m_milliseconds;
	}

	/**
	 * The total span in whole seconds, not a 0-59 component.
	 */
	long getSeconds() {
		return m_milliseconds / 1000L;
	}

	long getTicks() {
		return m_milliseconds * TicksPerMillisecond;
	}

	TimeSpan Add(TimeSpan other) {
		return new TimeSpan(m_milliseconds + other.m_milliseconds);
	}

	TimeSpan Subtract(TimeSpan other) {
		return new TimeSpan(m_milliseconds - other.m_milliseconds);
	}

	boolean IsZero() {
		return m_milliseconds == 0;
	}

	boolean IsGreaterThan(TimeSpan other) {
		return m_milliseconds > other.m_milliseconds;
	}

	boolean IsGreaterThanOrEqual(TimeSpan other) {
		return m_milliseconds >= other.m_milliseconds;
	}

	boolean IsLessThanOrEqual(TimeSpan other) {
		return m_milliseconds <= other.m_milliseconds;
	}

	boolean Equals(TimeSpan other) {
		return other != null && m_milliseconds == other.m_milliseconds;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeSpan && Equals((TimeSpan) obj);
	}

	@Override
	public int hashCode() {
		return Long.valueOf(m_milliseconds).hashCode();
	}
}
