/*
 * Validates and normalises arguments for the monitor's public calls and reports internal errors.
 * Each check logs a message naming the calling method and returns a flag or a corrected value.
 * Callers use these results to reject or adjust the call instead of throwing. Length limits come
 * from the shared MonitorPolicy, and blocking checks read the current uptime.
 */
package mitavo.analytics.monitor;

class ArgumentChecker
{
  
  private IStatisticsMonitor m_statisticsMonitor;
  private LogAnalyticsMonitorImpl m_log;
  private MonitorPolicy m_policy;
  
  /**
   * Guard.isNotNull is applied to all three arguments; the later null tests on m_statisticsMonitor
   * and m_policy guard fields that are never reassigned.
   */
  ArgumentChecker(IStatisticsMonitor statisticsMonitor, LogAnalyticsMonitorImpl log, MonitorPolicy policy)
  {
    m_statisticsMonitor = Guard.isNotNull(statisticsMonitor, "statisticsMonitor");
    m_log = Guard.isNotNull(log, "log");
    m_policy = Guard.isNotNull(policy, "policy");
  }

  /**
   * Every exception, including one thrown by logging or by self-tracking, is swallowed so that
   * error reporting cannot itself fail the caller.
   */
  public void LogInternalError(String methodName, Exception ex)
  {
    try
    {
      String message = !StringUtil.IsNullOrEmpty(ex.getMessage()) ? ex.getMessage() : "unknown reason";
      m_log.logErrorF("%s failed with an internal exception: %s", methodName, message);
      if (m_statisticsMonitor != null)
      {
        m_statisticsMonitor.SelfAnalyticsTrackException(methodName, ex);
      }
    }
    catch (Exception selfCatchEx)
    {
    }
  }
 
  public void LogInternalErrorMessage(String methodName, String message)
  {
    try
    {
      m_log.logErrorF("%s failed with an internal error: %s", methodName, message);
      if (m_statisticsMonitor != null)
      {
        m_statisticsMonitor.SelfAnalyticsTrackExceptionMessage(methodName, message);
      }
    }
    catch (Exception selfCatchEx)
    {
    }
  }
  
  /**
   * Null becomes "" and is never truncated; a 120-character value with max 100 is logged and
   * passed to StringUtil.Chop with limit 100.
   */
  public String Truncate(String methodName, String param, String value, int max)
  {
    String str = (value == null) ? "" : value;
    int length = str.length();
    if (length > max)
    {
      m_log.logMessageF("%s: %s exceeds limit and will be truncated; length is %d chars and limit is %d chars", methodName, param, length, max);
      str = StringUtil.Chop(str, max);
    }

    return str;
  }  
  
  /**
   * Returns the format unchanged when there are no arguments, and returns null, after logging,
   * when String.format fails.
   */
  public String Format(String methodName, String param, String format, Object ... args)
  {
    String message = format;
    try
    {
      if(args == null || args.length == 0)
        return message;
      
      // Every argument is turned into a String first, so a format needing a number, such as "%d",
      // throws and makes the method return null; only string conversions such as "%s" work.
      Object[] strArgs = new Object[args.length];
      for (int i = 0; i < args.length; i++)
      {
        try
        {
          strArgs[i] = (args[i] == null) ? ("") : (args[i].toString());
        }
        catch (Exception ex)
        {
          // If toString throws, the argument's class name is used instead.
          strArgs[i] = (args[i] == null) ? ("") : (args[i].getClass().getName());
        }
      }

      message = String.format(format, strArgs);
    }
    catch (Exception ex)
    {
      String shownFormat = (format == null) ? ("(null)") : (format);
      m_log.logErrorF("%s failed: format \"%s\" was invalid: %s", methodName, shownFormat, (!StringUtil.IsNullOrEmpty(ex.getMessage()) ? ex.getMessage() : "unknown reason"));
      message = null;
    }

    return message;
  }
  
  public boolean IsNullOrInvalid(String methodName, String param, String value) 
  {
    if (value == null)
    {
      m_log.logErrorF("%s failed: argument %s may not be null", methodName, param);
      return true;
    }

    return IsInvalidObject(methodName, param, value);
  }

  public boolean IsNullOrInvalidOrEmpty(String methodName, String param, String value) 
  {
    if (IsNullOrInvalid(methodName, param, value))
    {
      return true;
    }

    if (value.length() == 0)
    {
      m_log.logErrorF("%s failed: argument %s may not be an empty string", methodName, param);
      return true;
    }

    return false;
  }

  public boolean IsNullOrInvalidObject(String methodName, String param, Object value)
  {
    if (value == null)
    {
      m_log.logErrorF("%s failed: argument %s may not be null", methodName, param);
      return true;
    }

    return IsInvalidObject(methodName, param, value);
  }

  /**
   * Returns false for every value, so the null-or-invalid checks reduce to a null test.
   */
  public boolean IsInvalidObject(String methodName, String param, Object value)
  {
    return false;
  }

  /**
   * Null or empty names are rejected without logging; a name longer than MaxFeatureIdSize is
   * logged and rejected.
   */
  public boolean IsInvalidFeatureName(String methodName, String featureName)
  {
    if (StringUtil.IsNullOrEmpty(featureName))
    {
      return true;
    }

    if (m_policy == null)
    {
      return false;
    }

    int length = featureName.length();
    int limit = m_policy.SettingsRestrictions.MaxFeatureIdSize.Value();
    if (length > limit)
    {
      m_log.logErrorF("%s failed: feature name \"%s\" is too long; length is %d and limit is %d chars", methodName, featureName, length, limit);
      return true;
    }

    return false;
  }

  public boolean IsBlocked(String methodName, String reportType, BlockingRestriction restriction)
  {
    // IsBlocking also clears the restriction once the current uptime falls outside its window, so
    // the next check stays cheap.
    if(restriction.IsBlocking(Timing.Uptime()))
    {
      String descr = restriction.GetBlockingDescription();
      m_log.logMessageF("%s failed: %s is blocked; %s", methodName, reportType, descr);
      return true;
    }
    
    return false;
  }  

  /**
   * Unlike IsInvalidFeatureName, this check and IsInvalidFlowName reject names without logging
   * anything.
   */
  public boolean IsInvalidWaypoint(String wayPointName)
  {
    if (StringUtil.IsNullOrEmpty(wayPointName))
      return true;
    if (m_policy == null)
      return false;

    int limit = m_policy.SettingsRestrictions.MaxWaypointNameLength.Value();
    return wayPointName.length() > limit;
  }

  public boolean IsInvalidFlowName(String flowName)
  {
    if (StringUtil.IsNullOrEmpty(flowName))
      return true;
    if (m_policy == null)
      return false;

    int limit = m_policy.SettingsRestrictions.MaxFlowNameLength.Value();
    return (flowName.length() > limit);
  }
  
}
