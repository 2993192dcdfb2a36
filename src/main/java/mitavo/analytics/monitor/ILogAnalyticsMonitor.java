/*
 * Logging sink that keeps informational messages apart from errors; monitor settings carry one.
 */
package mitavo.analytics.monitor;

public interface ILogAnalyticsMonitor {
	void logMessage(String message);
	void logError(String message);
}
