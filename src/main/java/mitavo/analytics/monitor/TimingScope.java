package mitavo.analytics.monitor;

/**
 * The scope of one feature timing, returned by trackFeatureStart. Closing it, for example at the
 * end of a try-with-resources block, stops the timing once; cancel() drops it instead. A scope
 * without a monitor (not started, blocked or an invalid name) does nothing.
 */
public class TimingScope implements AutoCloseable {
	private final String m_feature;
	private IAnalyticsMonitor m_monitor;

	TimingScope(String feature, IAnalyticsMonitor monitor) {
		m_feature = feature;
		m_monitor = monitor;
	}

	/**
	 * Cancels the timing; a later close does nothing.
	 */
	public void cancel() {
		IAnalyticsMonitor monitor = Release();
		if (monitor != null) {
			monitor.trackFeatureCancel(m_feature);
		}
	}

	/**
	 * Stops the timing, once.
	 */
	@Override
	public void close() {
		IAnalyticsMonitor monitor = Release();
		if (monitor != null) {
			monitor.trackFeatureStop(m_feature);
		}
	}

	private synchronized IAnalyticsMonitor Release() {
		IAnalyticsMonitor monitor = m_monitor;
		m_monitor = null;
		return monitor;
	}
}
