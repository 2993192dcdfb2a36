package mitavo.analytics.monitor;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

/**
 * Static wrapper around one IAnalyticsMonitor. Until create succeeds, every call does nothing or
 * returns a default.
 */
@Deprecated
public class AnalyticsMonitorFacade {
	/**
	 * Written only inside create while holding s_lock. Readers copy it into a local once, so the
	 * null check and the call use the same reference.
	 */
	private static volatile IAnalyticsMonitor s_instance;
	private static UUID s_productID;
	private static final Object s_lock = new Object();
	
	private AnalyticsMonitorFacade()
	{}
	
	/**
	    Creates a facade that allows runtime-independent tracking through a singleton instance.
	    Initializes the analytics monitor to use in the facade. The following settings are specified:
	    productVersion = used to differentiate between various version of the application in the tracking system.
	    @param productId The ID used to uniquely identify the application in our system.
	    @param productVersion The version of the application that is used when tracking data.
	    @throws IllegalStateException If the facade is already bound to an analytics monitor instance.
	    @throws IllegalArgumentException If any of the arguments are invalid in the system.
	 * @throws URISyntaxException 
	    */

	public static void create(String productId,Version productVersion) throws IllegalArgumentException, URISyntaxException, IllegalStateException

	{
	    // Settings are built outside the lock, so invalid arguments throw before any locking or
	    // binding.
	    IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings(productId, productVersion);
	    AnalyticsMonitorFacade.create(settings);
	}

	/**
	 * Creates a facade that allows runtime-independent tracking through a singleton instance.
	 * Initializes the analytics monitor to use in the facade.
	 * @param settings The settings to apply.
	 * @throws IllegalStateException If the facade has already been created.
	 * @throws IllegalArgumentException If the <code>settings</code> were invalid.
	 * @throws URISyntaxException 
	 */
	public static void create(IAnalyticsMonitorSettings settings) throws IllegalArgumentException, URISyntaxException, IllegalStateException
    {
		// Standard usage patterns forces us to use lock even if we are then able to check
		// for multiple initializations.
		
        synchronized(s_lock)
        {
        	// The check and the assignment share the lock, so of two concurrent create calls only
        	// one binds and the other gets IllegalStateException.
        	ThrowIfAlreadyCreated();
	       	            	
        	// If creation throws, s_instance stays null and create can be called again.
	       	// Nothing in this class ever clears the instance. stop and close leave it bound, so a
	       	// later create always throws.
	       	s_instance = AnalyticsMonitorFactory.createMonitor(settings);
	       	// The product ID is kept only for the already-created error message.
	       	s_productID = settings.getProductId();
        }       	        
    }
	
	/**
	* Starts the monitor. This method is optional and may be used as a convenience.
	* Is equivalent to calling <code>IAnalyticsMonitor.start</code> directly on the bound monitor.
	*/

	public static void start()
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.start();
		}
	}
	
	/**
	 * Forces any pending tracking data to be synchronized. This method is optional and may be used as a convenience.
	 * Is equivalent to calling <code>IAnalyticsMonitor.forceSync</code> directly on the bound monitor.
	 */
	public static void forceSync()
	{
		IAnalyticsMonitor instance = s_instance;
		if(instance != null)
		{
			instance.forceSync();
		}
	}
	
	/**
	Tracks an exception.
	Consumers may wish to include this method as a nested call inside the catch block that
	catches the exception being reported. By doing this, the information entries generated
	by the log instance can be used to trace the exception back to where it occurred in the code.
	@param exception The exception to track.
	 */
	public static void trackException(Throwable exception)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackException(exception);
		}
	}
	
	/**
	Tracks an exception along with an extra piece of information that adds some extra context to the exception.
	This information might be a message or anything else.
	Consumers may wish to include this method as a nested call inside the catch block that
	catches the exception being reported. By doing this, the information entries generated
	by the log instance can be used to trace the exception back to where it occurred in the code.
	@param exception The exception to track.
	@param additionalContextInfo Additional context information describing the exception.
	 */
	public static void trackException(Throwable exception,String additionalContextInfo)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackException(exception, additionalContextInfo);
		}
	}

	/**
    This overload makes it more simple to pass in context data with the exception
    even though many methods take those context information components in the form of a string.
    The components passed in are formatted using the format string and the result will then be used as the context information.
    The extra info parameter may be additionally truncated according to the settings passed in when starting the monitor.
    @param exception The exception to track.
    @param format A format string used to format the additional context information.
    @param additionalContextInfo Additional information describing the exception context, and which will be included in the format string.
	*/
	public static void trackException(Throwable exception,String format,Object... additionalContextInfo)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackException(exception, format,additionalContextInfo);
		}
	}
	
	/**
    This overload allows you to specify the four pieces of information that are gathered from an exception
    <code>type, reason, stacktrace info and extra info</code>. This is provided as a convenience for rules;
    normally, using <code>trackException(Throwable, String)</code> is preferable.
    @param exceptionType A valid string value identifying the type of an exception (<i>KeyFileNotFoundException</i> on .Net).
    @param exceptionReason A valid string value identifying the reason of an exception (<i>Cannot find key file 'key.lic'</i>).
    @param stackTraceInfo A valid string value exposing the stack trace information.
    @param additionalContextInfo Additional information describing the exception context.
	 */
	public static void trackExceptionRawMessage(String exceptionType,String exceptionReason,String stackTraceInfo,String additionalContextInfo)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackExceptionRawMessage(exceptionType, exceptionReason,stackTraceInfo, additionalContextInfo);
		}
	}
	/**
	 * Tracks the occurence/execution of one feature.
	 * @param featureName The feature to register. Cannot be <code>null</code>, empty or consist of white-space only.
	 */
	public static void trackFeature(String featureName)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackFeature(featureName);
		}
	}
	/** 
	 * Tracks the occurence/execution of one or more features.
	 * @param featureNames The features to register. Cannot be <code>null</code> or empty. Any individual invalid features are ignored (invalid means <code>null</code>, empty or whitespace).
	 */
	public static void trackFeatures(String[] featureNames)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackFeatures(featureNames);
		}
	}
	
	/**
	Tracks the start of the execution of the block associated with the featureName.
	The intended use of this method is to declare the use of a featureName using a scoped
	start and stop.
	@param featureName The featureName to start a tracking scope for.
	@return A <code>TimingScope</code> instance which enables block scoping of feature timing.
	 */

	public static TimingScope trackFeatureStart(String featureName)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			return instance.trackFeatureStart(featureName);
		}
		else
		{
			// Without a monitor this returns an unbound scope, matching what the monitor itself
			// returns when not started.
			return new TimingScope(featureName, null);
		}		
	}
	/**
	Stops the execution of the block associated with the feature (using the ID to associate with
	the corresponding trackFeatureStart call).
	@param featureName The featureName to stop a previously started tracking scope for.
	@return The duration in milliseconds.
	 */
	public static int trackFeatureStop(String featureName)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			return instance.trackFeatureStop(featureName);
		}
		// 0 matches what the monitor returns when it is not started.
		return 0;
	}
	/**
	Cancels the tracking of a featureName. This is intended for situations where the code throws an
	exception and only the exception is tracked and not the featureName. This prevents the featureName
	from being added as a <code>trackFeatureStart</code>, since the feature failed for some reason and
	hence can be ignored.
	@param featureName Cannot be <code>null</code> nor empty.
	 */
	public static void trackFeatureCancel(String featureName)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackFeatureCancel(featureName);
		}
	}
	
	/**
    Adds or changes the integer Value for a given featureName
    @param featureName The featureName name, cannot be <code>null</code> nor empty or only whitespace.
    @param value The value of the featureName at a given time point.
	 */
	public static void trackFeatureValue(String featureName,long value)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.trackFeatureValue(featureName, value);
		}
	}
	
	/**
	* Gets the status of the AnalyticsMonitor, or <code>null</code> if no monitor has been created.
	*/


	public static AnalyticsMonitorStatus getStatus() 
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			return instance.getStatus();
		}
		else
		{
			// null tells the caller that create has not succeeded yet.
			return null;
		}
	}
	
	/** 
    Sets additional key-value information about the current installation of the monitored application.
    These keys may be useful for filtering out certain users or installations, e.g., based on the version
    of your application.
    @param anonymousUserID A stable anonymous ID identifying the application instance where this monitor is used. Cannot be null or empty.
    @param info The information to register. The values are allowed to be <code>null</code> or empty.
	 */
	
	
	public static void setInstallationInfo(String anonymousUserID,Map<String, String> info)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.setInstallationInfo(anonymousUserID, info);
		}
	}
	
	/**
     Sets an anonymous ID identifying the application instance where this monitor is used.
     @param anonymousUserID A stable anonymous ID identifying the application instance where this monitor is used. Cannot be null or empty.
     */
	
	public static void setInstallationInfo(String anonymousUserID)
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.setInstallationInfo(anonymousUserID);
		}
	}
	

	
	/**
	 * Forwards with the monitor's default timeout; the facade stays bound afterwards.
	 */
	public static void stop()
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.stop();
		}
		
	}

	/**
	 * Closing the monitor does not unbind it, so later facade calls still reach the closed
	 * instance.
	 */
	public static void close() 
	{
		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.close();
		}
		
	}

	/**
	 * The timeout is clamped by the monitor, not here.
	 */
	public static void stop(int timeoutInMillisPerSyncIteration) 
	{

		IAnalyticsMonitor instance = s_instance;

		if(instance != null)
		{
			instance.stop(timeoutInMillisPerSyncIteration);
		}
		
	}
	
	/**
	 * Must be called while holding s_lock, or the check can race with another create.
	 */
	private static void ThrowIfAlreadyCreated()
	{
		if(s_instance != null)
		{
			// Names the product ID of the existing binding, so the conflicting caller can be
			// identified.
			throw new IllegalStateException(String.format("The AnalyticsMonitorFacade has already registered a facade instance. The existing facade instance has product id %1$s. This can happen if multiple parts of your application utilizes the facade and uses the Create call. Consider using the AnalyticsMonitorFactory.Create calls instead if this is the case.",s_productID));
		}
		
	}
}
