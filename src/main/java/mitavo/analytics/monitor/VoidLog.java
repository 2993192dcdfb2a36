package mitavo.analytics.monitor;

/**
 * A log that drops everything; the settings' default.
 */
class VoidLog implements ILogAnalyticsMonitor {
	@Override
	public void logMessage(String message) {
	}

	@Override
	public void logError(String message) {
	}
}
