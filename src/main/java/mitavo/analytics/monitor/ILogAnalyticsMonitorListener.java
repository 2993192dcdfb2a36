/*
 * Receives log output wrapped in event objects, split into message and error calls.
 */
package mitavo.analytics.monitor;

public interface ILogAnalyticsMonitorListener {
	void message(LogAnalyticsMonitorEventArgs e);
	void error(LogAnalyticsMonitorEventArgs e);
}
