package mitavo.analytics.monitor;

import java.util.Map;

/**
 * The Monitor class is designed to give easy access from your applications.
 * It allows you to track features, sessions and exceptions without
 * having to worry about the internals.
 * If you want to change the defaults you can use the MonitorSettings.
 * <p>
 * It is heavily recommended to reuse the class, i.e. use it as a singleton.
 */
public interface IAnalyticsMonitor {
	/**
	 * Starts the monitor. Before this method is called, no tracking is performed and no 
	 * session detection is done.
	 */
	void start();

	/**
	 * Track an exception, and generate a standard message based on the specified exception.
	 * 
	 * @param exception
	 *            Exception to track
	 */
	void trackException(Throwable exception);

	/**
	 * Track an exception together with a custom message.
	 * 
	 * @param exception
	 *            Exception to track
	 * @param customMessage
	 *            Optional custom message to append at end
	 */
	void trackException(Throwable exception, String customMessage);

	/**
	 * Track an exception together with a formatted custom message.
	 * 
	 * @param exception
	 *            Exception to track
	 * @param format
	 *            Message with format string containing %s, %d, and similar, as 
	 *            String.format() method
	 * @param args
	 *            additional arguments, to be inserted instead %s, %d and such signs
	 */
	void trackException(Throwable exception, String format, Object... args);

	/**
	 * Tracks an exception that is not available as a Throwable, e.g. one described
	 * only by its name, message and stack trace.
	 * <p>
	 * The preferred way of tracking exceptions is with TrackException
	 * 
	 * @param type
	 *            The name of the exception, e.g. NullPointerException
	 * @param message
	 *            Exception message
	 * @param stackTrace
	 *            Stack trace for the exception
	 * @param extraInfo
	 *            Extra information describing the context of the exception
	 */
	void trackExceptionRawMessage(String type, String message, String stackTrace, String extraInfo);

	/**
	 * Add a features count. 
	 * 
	 * @param featureName
	 *            Name of the feature
	 */
	void trackFeature(String featureName);

	/**
	 * Add multiple feature counts 
	 * 
	 * @param featureNames
	 *            Array of feature names
	 */
	void trackFeatures(String[] featureNames);

	/**
	 * Starts tracking the time of a feature. Call FeatureStop or 
	 * FeatureCancel to stop tracking.
	 * 
	 * @param featureName
	 *            Name of the feature
	 * @return TimingScope class to be used with try-with-resources which automatically 
	 * calls FeatureStop or FeatureCancel
	 */
	TimingScope trackFeatureStart(String featureName);

	/**
	 * Ends tracking the time of a feature.
	 * 
	 * @param featureName
	 *            Name of the feature
	 * @return Duration (in milliseconds) for which the feature was measured. Or -1 if feature wasn't being measured.
	 */
	int trackFeatureStop(String featureName);

	/**
	 * Cancels tracking the time of a feature.
	 * 
	 * @param featureName
	 *            Name of the feature
	 */
	void trackFeatureCancel(String featureName);

	/**
	 * Tracks a feature value. The aggregates on these values are available on the server once they are sent.
	 * 
	 * @param featureName
	 *            The feature to add the value information to
	 * @param value
	 *            The value to track
	 */
	void trackFeatureValue(String featureName, long value);

	/**
	 * Forces the monitor to synchronize to the server. <b>Use this method carefully!</b>
	 * <p>
	 * Only use this if you really need to have all the statistics sent before the application
	 * is closed/suspended/shut down.
	 */
	void forceSync();

	/**
	 * Allows you to set the installation properties to be used for this monitor instance.
	 * 
	 * @param installationId
	 *            The installation id
	 * @param installationProperties
	 *            Dictionary with settings
	 */
	void setInstallationInfo(String installationId, Map<String, String> installationProperties);

	/**
	 * Allows you to set the installation id for this monitor instance.
	 * 
	 * @param installationId
	 *            The installation id
	 */
	void setInstallationInfo(String installationId);

	/**
	 * Stops the monitor.
	 */
	void stop();

	/**
	 * Stops the monitor, waiting at most the given time for each data set being synced. Negative
	 * values are treated as 0 and values above 30 seconds are limited to 30 seconds.
	 */
	void stop(int timeoutInMillisPerSyncIteration);

	/**
	 * Gets the status of the monitor.
	 * <p>
	 * The status can be any one of:
	 * <ul>
	 * <li>NONE = 0
	 * <li>SUCCESS
	 * <li>IDLE
	 * <li>OFFLINE
	 * <li>NETWORK_ERROR
	 * <li>SERVER_UNAVAILABLE
	 * </ul>
	 * 
	 * <p>
	 * SUCCESS - The monitor successfully connected to the server and delivered any cached statistics.<br />
	 * IDLE -    The monitor is not connected to the server since it has nothing to sync.
	 * OFFLINE - The monitor is offline.
	 * NETWORK_ERROR - the network is not working properly (firewalls etc.).
	 * SERVER_UNAVAILABLE - the server fails.
	 */
	AnalyticsMonitorStatus getStatus();

	/**
	 * ends the active session. Call before exiting the program.
	 */
	void close();
}
