package mitavo.analytics.monitor;

/**
 * A log that prints each message to standard output and each error to standard error.
 */
class TraceLog implements ILogAnalyticsMonitor {
	@Override
	public void logMessage(String message) {
		System.out.println(message);
	}

	@Override
	public void logError(String message) {
		System.err.println(message);
	}
}
