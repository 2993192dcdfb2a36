package mitavo.analytics.monitor;

import java.util.Map;

/**
 * Records features, timings, values, exceptions, installation info and flow events, then syncs
 * them to the server. AddFeatureStart fails when the identifier is already running, so each start
 * needs a matching AddFeatureStop or AddFeatureCancel before the same identifier can be started
 * again. Flow methods feed the monitor's own self analytics rather than the tracked application's
 * features.
 */
interface IStatisticsMonitor {

	/**
	 * Add feature hit. 
	 * @param featureNames
	 */
	void AddFeatures(String[] featureNames);

	/**
	 * starts a feature measure. 
	 * @param featureName
	 * @return  True if start successful and false if not. (Fail if already running)
	 */
	boolean AddFeatureStart(String featureName);
	
	/**
	 * stops a feature measure.
	 * @param featureName
	 * @param durationMilliseconds receives the measured duration in its first slot
	 * @return  True if stop successful and false if not.
	 */
	boolean AddFeatureStop(String featureName, int[] durationMilliseconds);

	/**
	 * Cancels a feature measure.
	 * @param featureName
	 */
	void AddFeatureCancel(String featureName);

	/**
	 * Add a feature value. The aggregates on these values are available on the server once they are sent.
	 * 
	 * @param featureName
	 *            the name of the feature being tracked
	 * @param value
	 *            the content of the value
	 */
	void AddFeatureValue(String featureName, long value);

	/**
	 * Add an exception to the statistics.
	 * @param exception to track
	 * @param extraInfo additional message
	 */
	void AddException(Throwable exception, String extraInfo);

	/**
	 * Adds an exception to the statistics class. Use {@link #AddException(Throwable, String)}
	 * when possible. 
	 * 
	 * @param type name of the exception type
	 * @param message exception message
	 * @param stackTrace stack trace of the exception
	 * @param extraInfo extra information describing the context of the exception
	 */
	void AddException(String type, String message, String stackTrace, String extraInfo);

	/**
	 * Send sync message to sever with current data.
	 */
	void Sync();

	/**
	 * Allows you to set the installation properties to be used for this monitor instance.
	 * 
	 * @param installationId
	 *            The installation id
	 * @param installationProperties
	 *            Dictionary with settings
	 */
	void SetInstallationInfo(String installationId, Map<String, String> installationProperties);

	/**
	 * Allows you to set the license information to be used for this monitor
	 * instance.
	 * 
	 * @param licenseInfo
	 *            The license info.
	 */
	void SetLicenseInfo(LicenseInfo[] licenseInfo);

	/**
	 * Allows you to track an exception in the self analytics of the monitor. 
	 * 
	 * @param location
	 * @param exception
	 */
	void SelfAnalyticsTrackException(String location, Exception exception);

	/**
	 * Allows you to track an exception message in the self analytics of the monitor.
	 * 
	 * @param location
	 * @param message
	 */
	void SelfAnalyticsTrackExceptionMessage(String location, String message);

	/**
 	 * Allows you to report that a certain waypoint in a given flow has been reached
	 * to the self analytics.
	 * 
	 * @param flowName
	 * @param waypoint
	 */
	void AddFlowWaypoint(String flowName, String waypoint);

	/**
	 * Allows you to report that a certain flow has reached a goal.
	 * 
	 * @param flowName
	 * @param goalName
	 */
	void AddFlowGoal(String flowName, String goalName);

	/** Resets the given flow. 
	 */
	void ResetFlow(String flowName);

	/**
	 * Releases resources held by the statistics monitor.
	 */
	void Dispose();



}
