package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin layer over the statistics monitor. Every tracking call runs the same gate in order: the
 * started flag, then the policy's data-type restriction, then argument checks, then forwarding.
 * Exceptions are caught and logged rather than thrown to the caller.
 */
class AnalyticsMonitor implements IAnalyticsMonitor 
{
	/** 
		Gets a value indicating whether the monitor has been started.
		If it has not yet been started, most operations will be ignored.
	*/ 
	boolean getIsStarted() { return m_isStarted; }
	/** 
	Gets the uptime at the time the AnalyticsMonitor was started.
	
	*/	 
	TimeSpan getStartedAtUptime() { return m_startedAtUptime; }
	/**
	 Initializes a new instance of the AnalyticsMonitor class. This is an internal constructor.

	@param statisticsMonitor The statistics monitor that receives the tracked data.
	@param coordinator The coordinator to use.
	@param log The log used to log all events from this class.
	@param policy The policy restricting what may be tracked.
	*/	
	protected AnalyticsMonitor(IStatisticsMonitor statisticsMonitor,IMonitorCoordinator coordinator, ILogAnalyticsMonitor log,MonitorPolicy policy) 
	{
	    // Guard.isNotNull returns its argument, so each field is checked and assigned in one step.
	    this.m_policy =  Guard.isNotNull(policy, "policy");			
	    this.m_statisticsMonitor = Guard.isNotNull(statisticsMonitor, "statisticsMonitor");

	    this.m_log = new LogAnalyticsMonitorImpl(Guard.isNotNull(log, "log"));
	    this.m_coordinator = Guard.isNotNull(coordinator, "coordinator");

	    // This must come after m_statisticsMonitor, m_log and m_policy are assigned, because the
	    // checker is built from them. The status object below receives the caller's log, not the
	    // m_log wrapper.
	    this.m_argChecker = new ArgumentChecker(this.m_statisticsMonitor, this.m_log, this.m_policy);
	    // Initialize the monitor status.
	    this.m_status = new AnalyticsMonitorStatus(this,log,policy,coordinator, this.m_argChecker);
	}

	/**
	Starts the AnalyticsMonitor.
	Tracking of sessions, features, exceptions etc. are only registered when the monitor is running.
	If the AnalyticsMonitor is already running, the call is ignored, leaving the monitor as running.
	Starting the monitor also starts the coordinator.
	*/
	
	@Override
	public void start() 
	{
	    try
	    {
	        // A second start is only logged. m_startedAtUptime is not touched, so it keeps the
	        // time of the first start.
	        if (this.m_isStarted)
	        {
	            this.m_log.logMessageF("%s ignored; already started", "IAnalyticsMonitor.start");
	            return;
	        }

	        // The flag is set before the coordinator starts. If Start throws, the monitor stays
	        // marked as started and no start uptime is recorded.
	        this.m_isStarted = true;
	        this.m_coordinator.Start();

	        // The uptime is taken after the coordinator has started.
	        this.m_startedAtUptime = Timing.Uptime();

	        this.m_log.logMessageF("%s: monitor started", "IAnalyticsMonitor.start");
	    }
	    catch (Exception ex)
	    {
	        // Failures are logged and never propagate to the host application.
	        this.m_argChecker.LogInternalError("IAnalyticsMonitor.start", ex);
	    }
	}
	
	/**
	Stops the AnalyticsMonitor using a timeout of 2 seconds per sync iteration.
	Tracking of sessions, features, exceptions etc. are only registered when the monitor is running.
	Calling this method stops the coordinator.
	*/
	
	@Override
	public void stop() 
	{
	    // The default is 2000 ms per sync iteration, well inside the 30 s cap applied below.
	    stop(2000);
	}
	
	/**
 	Stops the AnalyticsMonitor and specifies a timeout to use for the internal synchronization mechanism.
	@param timeoutInMillisPerSyncIteration defines a timeout per data set being synced. Negative values are
	treated as 0 and values above 30 seconds are limited to 30 seconds.
	*/
	@Override
	public void stop(int timeoutInMillisPerSyncIteration) 
    {
       try
        {
            // Stopping a monitor that is not started is logged and ignored, so nothing reaches the
            // coordinator.
            if(IsNotStarted("IAnalyticsMonitor.stop")) { return;}
        	int timeoutPerSyncInMillis = (int) TimeSpan.FromSeconds(30).getMilliSeconds();
            // Clamps the timeout to 0..30000 ms. For example, -5 becomes 0, 45000 becomes 30000,
            // and 1500 is kept.
            timeoutInMillisPerSyncIteration = Math.min(timeoutPerSyncInMillis, Math.max(0, timeoutInMillisPerSyncIteration));
            // The flag is cleared before the coordinator stops, so the monitor counts as stopped
            // even if Stop throws.
            this.m_isStarted = false;
            
            m_coordinator.Stop(timeoutInMillisPerSyncIteration);

            m_log.logMessageF("%s: monitor stopped", "IAnalyticsMonitor.stop");
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.stop", ex);
        }
    }
	
	/**
	Tracks an exception.
	Consumers may wish to include this method as a nested call inside the catch block that
	catches the exception being reported. By doing this, the information entries generated
	by the log instance can be used to trace the exception back to where it occurred in the code.
	
	@param exception The exception to track.
	*/
	@Override
	public void trackException(Throwable exception) 
	{
	    // Passes a null extra info; the two-argument overload decides whether that is acceptable.
	    trackException(exception,null);
	}
	
	/**
	Tracks an exception along with an extra piece of information that adds some extra context to the exception. This might be a message or anything else. This is strictly optional, you can also just include the <code>Throwable</code> without extra information.
	Consumers may wish to include this method as a nested call inside the catch block that
	catches the exception being reported. By doing this, the information entries generated
	by the log instance can be used to trace the exception back to where it occurred in the code.
	@param exception The exception to track. 
	@param extraInfo Extra information describing the context of the exception.
	*/
	@Override
	public void trackException(Throwable exception,String extraInfo) 
	{
		 try
         {
             // The started check runs first, so a stopped monitor never consults the policy or the
             // arguments.
             if(IsNotStarted("IAnalyticsMonitor.trackException")) { return; }
             if(m_argChecker.IsBlocked("IAnalyticsMonitor.trackException", "Exceptions", m_policy.DataTypeRestrictions.Exceptions)) { return; }
             if(m_argChecker.IsNullOrInvalidObject("IAnalyticsMonitor.trackException", "exception", exception)) { return ; }
             // extraInfo is only checked with IsInvalidObject, not for null, unlike the exception
             // itself.
             if(m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackException", "message", extraInfo)) { return; }

             // Extra info is cut to the policy's MaxExceptionExtraInfo before it is stored.
             extraInfo = m_argChecker.Truncate("IAnalyticsMonitor.trackException", "message", 
            		 extraInfo, m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value());

             m_statisticsMonitor.AddException(exception, extraInfo);
         }
         catch (Exception ex)
         {
             m_argChecker.LogInternalError("IAnalyticsMonitor.trackException", ex); 
         }
	}

	
	/**
    This overload makes it more simple to pass in extra information with the exception
    even though many methods take those extra information components in the form of a string.
    The components passed in are formatted using the format string and the result will then be used as the extra information.
    The extra info parameter may be additionally truncated according to the settings passed in when starting the monitor.
    @param exception The exception to track.
    @param format A format string used to format extra information, can be <code>null</code>.
    @param extraInfo The pieces of extra information to format.
    */
	@Override
	public void trackException(Throwable exception, String format, Object... extraInfo) 
	{
		try
        {
            // Formatting and truncation run even when the monitor is not started. The result then
            // goes through the two-argument overload, which applies the started and policy checks
            // and the same length limit again.
            String extraInfoFormatted = m_argChecker.Format("IAnalyticsMonitor.trackException", "format", format, extraInfo);
            trackException(exception,
                m_argChecker.Truncate("IAnalyticsMonitor.trackException", "contextMessage", extraInfoFormatted, m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value()));
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackException", ex); 
        }
	}
	/**
	This overloads allows you to specify the four pieces of information that are gathered from an exception
	<code>type, reason, stacktrace info and extra info</code>.
	This is provided as a convenience for rules; normally, using <code>trackException(Throwable, String)</code> is preferable.
	@param type A valid string value identifying the type of an exception (KeyFileNotFoundException).
	@param reason A valid string value identifying the reason of an exception (Cannot find key file 'key.lic').
	@param stacktrace A valid string value exposing the stack trace information.
	@param extraInfo Extra information describing the context of the exception.

	 */
	@Override
	public void trackExceptionRawMessage(String type,String reason,String stacktrace,String extraInfo) 
	{
		try
        {
            if(IsNotStarted("IAnalyticsMonitor.trackExceptionRawMessage")) { return; }
            if(m_argChecker.IsBlocked("IAnalyticsMonitor.trackExceptionRawMessage", "Exceptions", m_policy.DataTypeRestrictions.Exceptions)) { return; }
            // All four strings must pass the same IsInvalidObject check; any one failing drops the
            // whole report.
            if(m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "type", type)) { return; }
            if(m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "reason", reason)) { return; }
            if(m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "stacktrace", stacktrace)) { return; }
            if(m_argChecker.IsInvalidObject("IAnalyticsMonitor.trackExceptionRawMessage", "message", extraInfo)) { return; }

            extraInfo = m_argChecker.Truncate("IAnalyticsMonitor.trackExceptionRawMessage", "message", 
                extraInfo, m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value());

            m_statisticsMonitor.AddException(type, reason, stacktrace, extraInfo);
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackExceptionRawMessage", ex); 
        }
	}
	
	/**
    Tracks the occurence/execution of one feature.
	@param feature The feature to register. Cannot be <code>null</code>, empty or consist of white-space only.
   */
	@Override
	public void trackFeature(String feature) 
	{
		try
        {
            if(IsNotStarted("IAnalyticsMonitor.trackFeature")) { return; }

            if(m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeature", "FeatureUsage", m_policy.DataTypeRestrictions.FeatureUsages)) { return; }
            if(m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeature", feature)) { return; }

            // A single feature is wrapped in a one-element array so it uses the same AddFeatures
            // path as trackFeatures.
            m_statisticsMonitor.AddFeatures(new String[] { feature });
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeature", ex); 
        }
	}

	/** 
	Tracks the occurence/execution of one or more features.
	@param features The features to register. Cannot be <code>null</code> or empty. Any individual invalid features are ignored (invalid means <code>null</code>, empty or whitespace).
	*/
	@Override
	public void trackFeatures(String[] features) 
	{
		try
        {
            if(IsNotStarted("IAnalyticsMonitor.trackFeatures")) { return; }
            // A null array returns before the policy check.
            if(features == null) { return; }
            if (m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatures", "FeatureUsage", m_policy.DataTypeRestrictions.FeatureUsages)) { return; }

            // We validate all features before passing them on.
            ArrayList<String> validFeatures = new ArrayList<String>();
            // Invalid names are dropped one by one rather than rejecting the call. If every entry
            // is invalid, an empty array is still passed on.
            for (int i = 0; i < features.length; i++)
            {
                if(!m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatures", features[i]))
                {
                    validFeatures.add(features[i]);
                }
            }

            m_statisticsMonitor.AddFeatures(validFeatures.toArray(new String[validFeatures.size()]));
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatures", ex);            
        }
	}
	
	/**
	Tracks the start of the execution of the block associated with the feature.
	The intended use of this method is to declare the use of a featureName using a scoped
	start and stop.
	@param feature The feature to register. Cannot be <code>null</code> or empty.
	@return A <code>TimingScope</code> instance which enables block scoping of feature timing.
	 */
	@Override
	public TimingScope trackFeatureStart(String feature) 
	{
		try
        {
            // NOTE: Unlike the other methods, this one must return a scope
            // even when the monitor is not started.
            if(IsNotStarted("IAnalyticsMonitor.trackFeatureStart")) { return new TimingScope(feature, null); }
            // Every early exit still returns a non-null scope, but it is bound to null instead of
            // this monitor.
            if(m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureStart", "FeatureTiming", m_policy.DataTypeRestrictions.FeatureTiming)) 
            { 
                return new TimingScope(feature, null);                 
            }

            if(m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureStart", feature)) { return new TimingScope(feature, null); }

            // Only a start accepted by the statistics monitor yields a scope bound to this
            // monitor.
            if (this.m_statisticsMonitor.AddFeatureStart(feature))
            {                
                return new TimingScope(feature, this);
            }
            else
            {
                this.m_log.logMessageF("%s: Unable to start feature '%s'", "IAnalyticsMonitor.trackFeatureStart", feature);               
            }
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureStart", ex); 
        }

        // Reached after a refused start or an exception.
        return new TimingScope(feature, null);
	}
	
	/**
	 Stops the execution of the block associated with the feature (using the ID to associate with
	 the corresponding trackFeatureStart call).
	 @param feature The feature, cannot be <code>null</code> nor empty. 
	 @return The duration in milliseconds.
	*/
	@Override
	public int trackFeatureStop(String feature) 
	{
		try
        {
            // NOTE: Unlike the other methods, this one returns a value, 
            // which is 0 when the monitor is not started.
            if(IsNotStarted("IAnalyticsMonitor.trackFeatureStop")) { return 0; }
            if(m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureStop", "FeatureTiming", m_policy.DataTypeRestrictions.FeatureTiming)) { return 0; }
            if(m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureStop", feature)) { return 0; }

            // One-element array used as an out parameter. Java initializes it to 0, so the result
            // is 0 unless AddFeatureStop writes a duration.
            int[] durationValue = new int[1];

            if (!this.m_statisticsMonitor.AddFeatureStop(feature,  durationValue))
            {                
                this.m_log.logMessageF("%s: Unable to stop feature '%s'", "IAnalyticsMonitor.trackFeatureStop", feature);
            }
            
            // The duration is returned even when the stop was refused.
            return durationValue[0];
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureStop", ex);
            return 0;
        }
	}
	
	/**
	Cancels the tracking of a featureName. This is intended for situations where the code throws an
	exception and only the exception is tracked and not the featureName. This prevents the featureName
	from being added as a <code>trackFeatureStart</code>, since the feature failed for some reason and
	hence can be ignored.
	@param feature Cannot be <code>null</code> nor empty.
	*/
	@Override
	public void trackFeatureCancel(String feature) 
	{
		try
        {
            if(IsNotStarted("IAnalyticsMonitor.trackFeatureCancel")) { return; }
            if(m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureCancel", "FeatureTiming", m_policy.DataTypeRestrictions.FeatureTiming)) { return; }
            if(m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureCancel", feature)) { return; }

            this.m_statisticsMonitor.AddFeatureCancel(feature);
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureCancel", ex); 
        }
	}
	
	/**
    Adds or changes the integer Value for a given featureName
    @param feature The featureName name, cannot be <code>null</code> nor empty or only whitespace.
    @param value The value of the featureName at a given time point.
    */
	@Override
	public void trackFeatureValue(String feature, long value) 
	{
		try
        {
            if(IsNotStarted("IAnalyticsMonitor.trackFeatureValue")) { return; }
            if (m_argChecker.IsBlocked("IAnalyticsMonitor.trackFeatureValue", "FeatureValues", m_policy.DataTypeRestrictions.FeatureValues)) { return; }
            if(m_argChecker.IsInvalidFeatureName("IAnalyticsMonitor.trackFeatureValue", feature)) { return; }

            m_statisticsMonitor.AddFeatureValue(feature, value);
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFeatureValue", ex);
        }
	}
	
	/**
	Forces the upload/synchronization of all data collected.
	Calling this method will initiate the upload of pending data while still allowing the
	processing of new data.
	*/

	@Override
	public void forceSync() 
	{
	   try
        {
            if(IsNotStarted("IAnalyticsMonitor.forceSync")) { return;}
            // Forced sync is gated by the Sessions restriction, not by a data type of its own.
            if(m_argChecker.IsBlocked("IAnalyticsMonitor.forceSync", "Session", m_policy.DataTypeRestrictions.Sessions)) { return; }

            this.m_statisticsMonitor.Sync();
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.forceSync", ex); 
        }
	}
	
	/**
	Set additional key-value information about the current installation of the monitored application.
	These keys may be useful for filtering users or installations, e.g. based on the version of your
	application. The installation ID and the keys are truncated to the sizes allowed by the policy, and
	properties beyond the allowed number are ignored. The properties can be null or empty.
	@param installationID An anonymous ID identifying the application instance where this monitor is used. Cannot be null.
	@param properties Additional information to register. Can be null or empty.
	*/
	@Override
	public void setInstallationInfo(String installationID, Map<String, String> properties) 
	{
	   try
        {
            // Unlike the tracking calls, this does not check the started flag, so installation
            // info can be set before start.
            if(m_argChecker.IsNullOrInvalidOrEmpty("IAnalyticsMonitor.setInstallationInfo", "installationId", installationID)) { return; }
            installationID = m_argChecker.Truncate("IAnalyticsMonitor.setInstallationInfo", "installationId", installationID, m_policy.SettingsRestrictions.MaxInstallationIDSize.Value());

            Map<String, String> localProperties = new HashMap<String,String>();

            // Null or empty properties produce an empty map, which is still forwarded together
            // with the ID.
            if (properties != null)
            {
            	int count = properties.size();
            	if(count > 0)
            	{
            		int maxNumberOfInstallationProperties = m_policy.SettingsRestrictions.MaxInstallationProperties.Value();

            		// Extra properties are dropped, not rejected. With 12 properties and a limit
            		// of 10, only the first 10 in the caller's map iteration order are kept.
            		if(count > maxNumberOfInstallationProperties)
            		{
            			m_log.logErrorF("%s: %d installation properties passed but limit is %d; remaining will be ignored", "IAnalyticsMonitor.setInstallationInfo", count, maxNumberOfInstallationProperties);                		
            			count = maxNumberOfInstallationProperties;
            		}

            		int maxNumberOfInstallationPropertyKeySize = m_policy.SettingsRestrictions.MaxInstallationPropertyKeySize.Value();

            		List<String> keySet = new ArrayList<String>(properties.keySet());

            		for (int i = 0; i < count; i++)
            		{
            			// Keys are truncated before sending them, to ensure that we do not send data that is not stored.
            			String key = keySet.get(i);                    

            			// Only keys are truncated; values are stored at full length. Two keys that
            			// share a prefix can truncate to the same key, and then the later one
            			// overwrites the earlier.
            			key = m_argChecker.Truncate("IAnalyticsMonitor.setInstallationInfo", "key", key, maxNumberOfInstallationPropertyKeySize);

            			// To allow for something like key -> string.Empty in the datastore we treat both NULL and String.Empty the same here.
            			String value = properties.get(keySet.get(i));
            			// The value is looked up with the original key, which is why the key is
            			// truncated into a separate variable.
            			if (value == null)
            			{
            			    value = "";
            			}

            			localProperties.put(key, value);
            		} 
            	}
            }

            this.m_statisticsMonitor.SetInstallationInfo(installationID, localProperties);
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.setInstallationInfo", ex);
        }
	}
	
	/**
	 Sets an anonymous ID identifying the application instance where this monitor is used,
	 without additional properties.
	 @param installationId An anonymous ID identifying the application instance where this monitor is used. Cannot be null or empty.
	*/    
	
	@Override
	public void setInstallationInfo(String installationId)         

	{
		setInstallationInfo(installationId, null);
	}

	/**
	 * No started or policy check here either.
	 */
	public void setLicenseInfo(LicenseInfo[] licenseInfo)
	{
		try
        {
            if(licenseInfo == null || licenseInfo.length ==0) { return; }

            // For cases where we do have one or more invalid objects, we will still go on 
            // if we have at least one valid object as we send only a valid array of licenseInfo
            // to the statistics monitor.
            List<LicenseInfo> validLicenseInfos = new ArrayList<LicenseInfo>();
            for (int i = 0; i < licenseInfo.length; i++)
            {
                LicenseInfo info = licenseInfo[i];
                // Null entries and entries with an invalid ID are skipped individually. The
                // license type is truncated but never validated.
                if (!m_argChecker.IsNullOrInvalidObject("IAnalyticsMonitor.SetLicenseInfo", "licenseInfo", info)
                        && !m_argChecker.IsNullOrInvalidOrEmpty("IAnalyticsMonitor.SetLicenseInfo", "licenseId", info.getLicenseIdentifier()))
                {
                    String id = info.getLicenseIdentifier();
                    String type = info.getLicenseType();

                    id = m_argChecker.Truncate("IAnalyticsMonitor.SetLicenseInfo", "licenseId", id, m_policy.SettingsRestrictions.MaxLicenseIDSize.Value());
                    type = m_argChecker.Truncate("IAnalyticsMonitor.SetLicenseInfo", "licenseType", type, m_policy.SettingsRestrictions.MaxLicenseTypeSize.Value());

                    validLicenseInfos.add(new LicenseInfo(id, type));
                }
            }

            // If every entry was invalid, an empty array is still passed to the statistics
            // monitor.
            m_statisticsMonitor.SetLicenseInfo(validLicenseInfos.toArray(new LicenseInfo[validLicenseInfos.size()]));
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.SetLicenseInfo", ex); 
        }		
	}

	@Override
	public AnalyticsMonitorStatus getStatus() { return m_status; }
	
	/**
	 * Flow tracking checks neither the started flag nor the policy, only the names.
	 */
	public void trackFlow(String flowName, String waypoint)
	{
	    try
        {
            if(this.m_argChecker.IsInvalidFlowName(flowName)) { return; }
            if(this.m_argChecker.IsInvalidWaypoint(waypoint)) { return; }

            m_statisticsMonitor.AddFlowWaypoint(flowName, waypoint);   
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFlow", ex); 
        }
	}

	public void trackFlowGoal(String flowName,String goal)
	{
	    try
        {
            if(this.m_argChecker.IsInvalidFlowName(flowName)) { return; }
            // A null goal is stored as an empty string rather than rejected.
            if(goal == null)
            {
                goal = "";
            }
            m_statisticsMonitor.AddFlowGoal(flowName, goal);             
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.trackFlowGoal", ex); 
        }
	}

	public void resetFlow(String flowName)
	{
	    try
        {
            if(this.m_argChecker.IsInvalidFlowName(flowName)) { return; }
            m_statisticsMonitor.ResetFlow(flowName);            
        }
        catch (Exception ex)
        {
            m_argChecker.LogInternalError("IAnalyticsMonitor.resetFlow", ex); 
        }		
	}
	
	@Override
	public void close() 
	{
		try
        {
            // close stops a running monitor with the default 2000 ms timeout before disposing
            // anything.
            if(this.m_isStarted)
            {
                this.stop();
            }

            // The coordinator is disposed before the statistics monitor.
            this.m_coordinator.Dispose();
            this.m_statisticsMonitor.Dispose();
        }
        catch (Exception ex)
        {
            // Errors here go straight to m_log instead of the argument checker.
            this.m_log.logErrorF("%s: Failed to close the monitor correctly: %s", "IAnalyticsMonitor.close", ex);
        }		
	}
	
	/**
	 * Logs every ignored call, so a stopped monitor still produces log traffic per call.
	 */
	private boolean IsNotStarted(String methodName)
	{
		if(!m_isStarted)
		{
			m_log.logMessageF("%s is ignored: IAnalyticsMonitor has not yet been started", methodName);
			return true;
		}

		return false;
	}

	private final IStatisticsMonitor m_statisticsMonitor;
	private final IMonitorCoordinator m_coordinator;
	private final LogAnalyticsMonitorImpl m_log;
	private final ArgumentChecker m_argChecker;
	private final MonitorPolicy m_policy;
	private boolean m_isStarted;
	private TimeSpan m_startedAtUptime;
	private final AnalyticsMonitorStatus m_status;
}
