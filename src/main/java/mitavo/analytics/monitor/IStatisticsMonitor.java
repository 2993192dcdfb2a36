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
	 * @param identifier
	 */
	void AddFeatures(String[] identifier);

	/**
	 * starts a feature measure. 
	 * @param identifier
	 * @return  True if start successful and false if not. (Fail if already running)
	 */
	boolean AddFeatureStart(String identifier);
	
	/**
	 * stops a feature measure.
	 * @param identifier
	 * @param okStatusCodes  
	 * @return  True if stop successful and false if not.
	 */
	boolean AddFeatureStop(String identifier, int[] okStatusCodes);

	/**
	 * Cancels a feature measure.
	 * @param identifier
	 */
	void AddFeatureCancel(String identifier);

	/**
	 * Add a feature value. The aggregates on these values are available on the server once they are sent.
	 * 
	 * @param identifier
	 *            the identifier for the feature being tracked
	 * @param value
	 *            the content of the value
	 */
	void AddFeatureValue(String identifier, long value);

	/**
	 * Add an exception to the statistics.
	 * @param exception to track
	 * @param message additional message
	 */
	void AddException(Throwable exception, String message);

	/**
	 * Adds an exception to the statistics class. Use {@link #AddException(Throwable, String)}
	 * when possible. 
	 * 
	 * @param exception name of the exception type
	 * @param message exception message
	 * @param stackTrace stack trace of the exception
	 * @param source source for the exception, i.e. the module that threw it
	 */
	void AddException(String exception, String message, String stackTrace, String source);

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
	 * @param flowname
	 * @param exception
	 */
	void SelfAnalyticsTrackException(String flowname, Exception exception);

	/**
	 * Allows you to track an exception message in the self analytics of the monitor.
	 * 
	 * @param flowname
	 * @param message
	 */
	void SelfAnalyticsTrackExceptionMessage(String flowname, String message);

	/**
 	 * Allows you to report that a certain waypoint in a given flow has been reached
	 * to the self analytics.
	 * 
	 * @param flowName
	 * @param uniqueContextKey
	 */
	void AddFlowWaypoint(String flowName, String uniqueContextKey);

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
