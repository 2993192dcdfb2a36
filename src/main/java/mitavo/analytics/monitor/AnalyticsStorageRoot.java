/*
 * Serializable record of per-monitor persisted state: a version number, an alternative URI, two
 * blocking bounds, a cookie, the last send time and the collected statistics. It only stores
 * values through plain setters and getters, with no checks and no logic.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

class AnalyticsStorageRoot implements Serializable
{
  /**
   * Fixed so that Java serialization still accepts data written by earlier builds of this class;
   * adding, removing or retyping fields affects whether that data can be read back.
   */
  private static final long serialVersionUID = -9115741499254517188L;
  
  private int m_monitorVersion;
  private URI m_alternativeUri;
  /**
   * Both blocking bounds are plain longs; nothing in this class checks that start comes before
   * until.
   */
  private long m_blockingStart;
  private long m_blockingUntil;
  private String m_cookie;
  private Calendar m_lastSendTime;
  private Statistics m_statistics;
  
  public void setMonitorVersion(int monitorVersion)
  {
    m_monitorVersion = monitorVersion;
  }
  
  public int getMonitorVersion()
  {
    return m_monitorVersion;
  }
  
  public void setAlternativeUri(URI alternativeUri)
  {
    m_alternativeUri = alternativeUri;
  }
  
  public URI getAlternativeUri()
  {
    return m_alternativeUri;
  }
  
  public void setBlockingStart(long blockingStart)
  {
    m_blockingStart = blockingStart;
  }
  
  public long getBlockingStart()
  {
    return m_blockingStart;
  }
  
  public void setBlockingUntil(long blockingUntil)
  {
    m_blockingUntil = blockingUntil;
  }
  
  public long getBlockingUntil()
  {
    return m_blockingUntil;
  }
  
  public void setCookie(String cookie)
  {
    m_cookie = cookie;
  }
  
  public String getCookie()
  {
    return m_cookie;
  }
  
  public void setLastSendTime(Calendar value)
  {
    m_lastSendTime = value;
  }
  
  public Calendar getLastSendTime()
  {
    return m_lastSendTime;
  }
  
  public void setStatistics(Statistics statistics)
  {
    m_statistics = statistics;
  }
  
  public Statistics getStatistics()
  {
    return m_statistics;
  }
}
