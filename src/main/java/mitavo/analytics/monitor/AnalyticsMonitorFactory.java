package mitavo.analytics.monitor;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Static factory that builds a fully wired monitor from one settings object. The private
 * constructor prevents instances.
 */
public class AnalyticsMonitorFactory
{
  private AnalyticsMonitorFactory()
  {
  }

  /**
   * Creates a new analytics monitor from the provided parameters
   * @param productId
   * @param v
   * @return an analytics monitor with default configuration and with the specified product id
   * @throws a URISyntaxException for the default URI cannot be created
   * @throws an IllegalArgumentException is thrown if an invalid productId was provided
   */
  @Deprecated
  public static IAnalyticsMonitor create(String productId, Version v) throws IllegalArgumentException, URISyntaxException
  {
    // Builds default settings from the product id and version, then delegates to
    // createMonitor(settings). A malformed id fails inside createSettings with
    // IllegalArgumentException.
    return createMonitor(createSettings(productId, v));
  }
  
  public static IAnalyticsMonitor createMonitor(String productId, Version v)
    throws IllegalArgumentException, URISyntaxException
  {
    return createMonitor(createSettings(productId, v));
  }

  /**
   * Create a new analytics monitor from the provided parameters
   * @param settings The settings
   * @return An analytics monitor
   * @throws IllegalArgumentException
   */
  @Deprecated
  public static IAnalyticsMonitor create(IAnalyticsMonitorSettings settings)
  {
    return createMonitor(settings);
  }

  /**
   * Create a new analytics monitor from the provided parameters
   * @param settings The settings
   * @return An analytics monitor
   * @throws IllegalArgumentException
   */
  public static IAnalyticsMonitor createMonitor(IAnalyticsMonitorSettings settings)
  {
    if (null == settings)
    {
      throw new IllegalArgumentException(String.format("%s: settings cannot be null", "AnalyticsMonitorFactory.create"));
    }
    
    // This same logger instance is handed to every component built below.
    ILogAnalyticsMonitor loggingInterface = settings.getLoggingInterface();

    MonitorPolicy policy = new MonitorPolicy();
    policy.RuntimeStatus.AutoSync = settings.getSynchronizeAutomatically();
    // A save interval of zero or less falls back to one day: 86,400 s = 86,400,000 ms. Any
    // positive value is taken as milliseconds.
    long saveInterval = settings.getStorageSaveInterval() <= 0 ? TimeSpan.FromSeconds(86400).getMilliSeconds() : settings.getStorageSaveInterval();
    policy.RuntimeStatus.StorageSaveIntervalTimeSpan = TimeSpan.FromMilliseconds(saveInterval);
    policy.RuntimeStatus.TestMode = settings.getTestMode();
    policy.RuntimeStatus.CurrentApplicationVersion = settings.getVersion();
    // Invalid coordinates are only logged and skipped, and construction continues. Valid ones are
    // stored through Copy() rather than as the settings' own instance.
    if(settings.getLocationCoordinates() != null)
    {
      if(!settings.getLocationCoordinates().IsValid())
      {
        loggingInterface.logError(String.format("The location coordinates (%s) are invalid and are not accepted", settings.getLocationCoordinates().toString()));
      }
      else
        policy.RuntimeStatus.Location = settings.getLocationCoordinates().Copy();
    }
    
    // Lower bounds keep the limits usable. A storage size of 0 or less becomes 1 KB, and a daily
    // bandwidth below 10 becomes 10 KB.
    policy.SettingsRestrictions.MaxStorageSizeInKB.SetExplicitValue(Math.max(1, settings.getMaxStorageSizeInKB()));
    policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.SetExplicitValue(Math.max(10, settings.getDailyNetworkUtilizationInKB()));

    // The order follows constructor needs. The receiver needs the message factory's version,
    // messaging needs the sender and receiver, and the coordinator needs the container, timer and
    // transmitter. All of them share the one policy instance.
    MessageSender sender = new MessageSender(loggingInterface, policy);
    OSInfoObject osInfo = OSInfo.GetOSInfo(loggingInterface);
    IMessageFactory messageFactory = new MessageFactory(settings.getProductId(), loggingInterface, osInfo);
    MessageReceiver receiver = new MessageReceiver(messageFactory.getMessageFactoryVersion(), loggingInterface, policy);
    MessagingSubSystem messaging = new MessagingSubSystem(receiver, sender, policy, settings.getServerUri(), loggingInterface);
    
    ThreadPoolTimer timer = new ThreadPoolTimer();
    StorageFactory storageFactory = new StorageFactory(loggingInterface, settings.getProductId(), settings.getStorageInterface());
    StatisticsContainer container = new StatisticsContainer(storageFactory, loggingInterface, policy);
    Transmitter transmitter = new Transmitter(messaging, messageFactory, loggingInterface, policy);
    MonitorCoordinator coordinator = new MonitorCoordinator(container, timer, transmitter, loggingInterface, policy);

    return new AnalyticsMonitor(container, coordinator, loggingInterface, policy);
  }
  
  /**
   * Creates file based storage
   * @param location
   * @return A file based storage
   */
  public static IStorage createFileStorage(String location)
    throws IOException
  {
    try
    {
      // Any failure, checked or unchecked, is rethrown as IOException with the location in the
      // message and the original as cause.
      return new FileStorage(location);
    }
    catch (Exception ex)
    {
      throw new IOException("Could not create file storage at " + location, ex);
    }
  }

  /**
   * Creates file based storage
   * @param directory
   * @param name
   * @return A file based storage
   * @throws java.io.IOException
   */
  public static IStorage createFileStorage(String directory, String name)
    throws IOException
  {
    try
    {
      return new FileStorage(directory, name);
    }
    catch (Exception ex)
    {
      throw new IOException(String.format("Could not create file storage at %s\\%s", directory, name), ex);
    }
  }

  /**
   * Creates a tracing log
   * @return A tracing log object
   */
  public static ILogAnalyticsMonitor createTraceMonitor()
  {
    return new TraceLog();
  }
  
  /**
   * Creates the monitor settings
   * @param productId
   * @param v
   * @return the monitor settings
   * @throws IllegalArgumentException
   * @throws URISyntaxException
   */
  public static IAnalyticsMonitorSettings createSettings(String productId, Version v) throws IllegalArgumentException, URISyntaxException
  {
    return new AnalyticsMonitorSettings(productId, v);
  }
}
