package mitavo.analytics.monitor;

/**
 * Read-only status view. Each call reads the current values from the monitor, policy or
 * coordinator.
 */
public class AnalyticsMonitorStatus
{
  private final AnalyticsMonitor m_monitor;
  private final MonitorPolicy m_policy;
  private final ArgumentChecker m_argsChecker;
  private final IMonitorCoordinator m_coordinator;
  private final LogAnalyticsMonitorImpl m_log;
  private final AnalyticsMonitorCapabilities m_capabilities;
  
  AnalyticsMonitorStatus(AnalyticsMonitor monitor, ILogAnalyticsMonitor log, MonitorPolicy policy, IMonitorCoordinator coordinator, ArgumentChecker argsChecker)
  {
    m_capabilities = new AnalyticsMonitorCapabilities(policy);
    m_monitor = monitor;
    m_policy = policy;
    m_coordinator = coordinator;
    m_argsChecker = argsChecker;
    m_log = new LogAnalyticsMonitorImpl(log);
  }
  
  /**
   * Gets capabilities of the monitor internals
   * @return the capabilities
   */
  public AnalyticsMonitorCapabilities getCapabilities()
  {
    return m_capabilities;
  }
  
  /**
   * Gets a value indicating whether the monitor has been started or not
   * @return <code>true</code> if the monitor has been started; otherwise <code>false</code>
   */
  public boolean getIsStarted()
  {
    return m_monitor.getIsStarted();
  }
  
  /**
   * Gets the amount of time in milliseconds that the monitor has been running
   * @return the amount of time in milliseconds that the monitor has been running
   */
  public int getRunTime()
  {
    // Uptime since start in milliseconds, or 0 when not started. An int holds up to 2,147,483,647
    // ms, about 24.8 days.
    long milliseconds = m_monitor.getIsStarted() ? Timing.Uptime().getMilliSeconds() - m_monitor.getStartedAtUptime().getMilliSeconds() : 0;
    return (int)milliseconds;
  } 

  public String getCookieID()
  {
    return m_policy.Info.Cookie;
  }

  public ConnectivityStatus getConnectivity()
  {
    return m_coordinator.getStatus();
  }
}
