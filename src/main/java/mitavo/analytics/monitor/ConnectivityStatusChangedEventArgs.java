/*
 * Immutable pair of the new and previous ConnectivityStatus handed to connectivity listeners; the
 * package-private constructor takes the new status first, then the old.
 */
package mitavo.analytics.monitor;

public class ConnectivityStatusChangedEventArgs {
  private final ConnectivityStatus m_old;
  private final ConnectivityStatus m_new;
  
  ConnectivityStatusChangedEventArgs(ConnectivityStatus newStatus, ConnectivityStatus oldStatus) {
    m_new = newStatus;
    m_old = oldStatus;
  }
  
  public ConnectivityStatus getNewStatus() {
    return m_new;
  }
  
  public ConnectivityStatus getOldStatus() {
    return m_old;
  }
}
