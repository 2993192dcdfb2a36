/*
 * Holds the monitor configuration that the factory reads when it builds a monitor. The constructor
 * parses the product id into a UUID and then fills every other field with defaults. The server URI
 * is derived from that id and the SSL flag, and it is rebuilt whenever setServerUri or setUseSsl
 * runs. An explicit URI is kept unless, once its trailing slashes are removed, it matches one of
 * two fixed base addresses; in that case the derived default is used.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class AnalyticsMonitorSettings implements IAnalyticsMonitorSettings
{
  private UUID m_productId;
  private Version m_version;
  private ILogAnalyticsMonitor m_loggingInterface;
  private IStorage m_storage;
  /**
   * Milliseconds between storage saves; the factory replaces a value of zero or less with one day.
   */
  private long m_storageSaveInterval;
  private URI m_serverUri;
  /**
   * Last URI passed to setServerUri, or null; InitializeServerUri decides from it whether
   * m_serverUri uses it or the derived default.
   */
  private URI m_explicitUri;
  private boolean m_testMode;
  private boolean m_useSsl;
  private boolean m_synchronizeAutomatically;
  private int m_dailyNetworkUtilizationInKb;
  private int m_maxStorageSizeInKb;
  private LocationCoordinates m_locationCoordinates;
  
  /**
   * Any failure, including a null productId, which throws inside the try, is turned into an
   * IllegalArgumentException carrying a formatting hint.
   */
  public AnalyticsMonitorSettings(String productId, Version v) throws IllegalArgumentException
  {
    try
    {
      // A 32-character id has dashes inserted in the 8-4-4-4-12 pattern that UUID.fromString
      // needs, so "0123456789abcdef0123456789abcdef" becomes
      // "01234567-89ab-cdef-0123-456789abcdef"; any other length is parsed as given.
      if (productId.length() == 32)
      {
        m_productId = UUID.fromString(productId.substring(0, 8) + "-" + productId.substring(8, 12) + "-" + productId.substring(12, 16)
                                        + "-" + productId.substring(16, 20) + "-" + productId.substring(20));
      }
      else
      {
        m_productId = UUID.fromString(productId);
      }
    }
    catch (Exception ex)
    {      
      String message =
        String.format("%s failed: productId \"%s\" is not correctly formatted. " + "It must consist of alphanumeric characters only, "
                        + "like e.g. " + "\"B8A318C11AE34C43A1984733EF5001E1\". " + "Please ensure that you have your valid productId as received from "
                        + "http://analytics.vendor.example. If you do not have a productId for this product then you must login and retrieve it.", "AnalyticsMonitorSettings.ctor", productId);
      throw new IllegalArgumentException(message);
    }
    
    // Must run after m_productId is set, because the default server URI is derived from it.
    ResetSettings(productId, v);
  }

  private void ResetSettings(String productId, Version v)
  {
    m_version = v == null ? new Version(0, 0, 0, 0) : v;
    m_loggingInterface = new VoidLog();
    m_storage = getDefaultStorage();
    m_storageSaveInterval = 1000 * 60;
    // m_useSsl is still false here, so the default URI uses http until setUseSsl(true) rebuilds
    // it.
    m_serverUri = getServerUri(m_productId, m_useSsl);
    m_synchronizeAutomatically = true;
    // Both limits start at Integer.MAX_VALUE, so nothing is capped until a caller sets them; the
    // factory raises storage to at least 1 and bandwidth to at least 10.
    m_dailyNetworkUtilizationInKb = Integer.MAX_VALUE;
    m_maxStorageSizeInKb = Integer.MAX_VALUE;
    m_locationCoordinates = new LocationCoordinates(0.0, 0.0);
  }  
  
  @Override
  public UUID getProductId()
  {
    return m_productId;
  }

  @Override
  public void setVersion(Version ver)
  {
    m_version = ver;
  }

  @Override
  public Version getVersion()
  {
    return m_version;
  }

  @Override
  public void setLoggingInterface(ILogAnalyticsMonitor loggingInterface)
  {
    m_loggingInterface = loggingInterface;
  }

  @Override
  public ILogAnalyticsMonitor getLoggingInterface()
  {
    return m_loggingInterface;
  }

  @Override
  public void setStorageInterface(IStorage storage)
  {
    m_storage = storage;
  }

  @Override
  public IStorage getStorageInterface()
  {
    return m_storage;
  }

  @Override
  public void setStorageSaveInterval(long milliseconds)
  {
    m_storageSaveInterval = milliseconds;
  }

  @Override
  public long getStorageSaveInterval()
  {
    return m_storageSaveInterval;
  }

  @Override
  public void setServerUri(URI uri) throws MalformedURLException, URISyntaxException
  {
    // Passing null drops any earlier explicit URI and restores the derived default.
    m_explicitUri = uri;
    InitializeServerUri();
  }
  
  private void InitializeServerUri() throws MalformedURLException, URISyntaxException
  {
    if(m_explicitUri != null)
    {
      // toURL throws MalformedURLException for a URI that is not absolute or whose scheme has no
      // URL handler, and in that case m_serverUri keeps its previous value.
      String url = m_explicitUri.toURL().toString();
      // Strips every trailing slash so that "x/" and "x//" compare equal to "x" in the
      // case-insensitive check below.
      while(url.endsWith("/"))
        url = url.substring(0, url.length() - 1);      
      
      if(!url.equalsIgnoreCase("http://analytics-monitor.vendor.example") && !url.equalsIgnoreCase("http://tools.vendor.example")) 
        m_serverUri = m_explicitUri;
      else
        m_serverUri = getServerUri(getProductId(), m_useSsl);
    }
    else
      m_serverUri = getServerUri(getProductId(), m_useSsl);
  }

  @Override
  public URI getServerUri()
  {
    return m_serverUri;
  }

  @Override
  public boolean getSynchronizeAutomatically()
  {
    return m_synchronizeAutomatically;
  }

  @Override
  public void setSynchronizeAutomatically(boolean value)
  {
    m_synchronizeAutomatically = value;
  }

  @Override
  public int getDailyNetworkUtilizationInKB()
  {
    return m_dailyNetworkUtilizationInKb;
  }

  @Override
  public void setDailyNetworkUtilizationInKB(int value)
  {
    m_dailyNetworkUtilizationInKb = value;
  }

  @Override
  public int getMaxStorageSizeInKB()
  {
    return m_maxStorageSizeInKb;
  }

  @Override
  public void setMaxStorageSizeInKB(int value)
  {
    m_maxStorageSizeInKb = value;
  }
  
  @Override
  public void setTestMode(boolean value)
  {
    m_testMode = value;
  }

  @Override
  public boolean getTestMode()
  {
    return m_testMode;
  }

  @Override
  public void setUseSsl(boolean value) throws MalformedURLException, URISyntaxException
  {
    // The flag is stored before InitializeServerUri runs, so the rebuilt default URI picks up the
    // new scheme; an explicit URI that is not one of the two fixed addresses keeps its own scheme.
    m_useSsl = value;
    InitializeServerUri();
  }

  @Override
  public boolean getUseHttps()
  {
    return m_useSsl;
  }

  /**
   * Falls back to VoidStorage when the temp directory property is missing or FileStorage throws,
   * so the settings always hold a storage object.
   */
  private static IStorage getDefaultStorage()
  {
    try
    {
      String tempDir = System.getProperty("java.io.tmpdir");
      // FileStorage is given the directory with a trailing separator appended.
      if (!tempDir.endsWith(File.separator))
      {
        tempDir += File.separator;
      }
      return new FileStorage(tempDir);
    }
    catch (Exception ex)
    {
    }
    return new VoidStorage();
  }
  
  private static URI getServerUri(UUID productId, boolean useSsl) throws IllegalArgumentException
  {
    // The UUID's dashes are removed and the 32-character id becomes the host's first label; the
    // scheme is https or http depending on useSsl.
    String uuid = productId.toString().replaceAll("-", "");
    try
    {
      return new URI(String.format("%2$s://%1$s.monitor-vendor.example/", uuid, useSsl ? "https" : "http"));
    }
    catch (URISyntaxException ex)
    {
      throw new IllegalArgumentException("Could not determine default server uri from product id: " + uuid, ex);
    }
  }

  @Override
  public LocationCoordinates getLocationCoordinates()
  {
    return m_locationCoordinates;
  }
}
