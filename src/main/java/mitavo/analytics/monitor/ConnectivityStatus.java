package mitavo.analytics.monitor;

/**
 * Represents the current connectivity status
 */
public enum ConnectivityStatus
{
  /**
   * The connectivity is unknown yet.
   */
  Unknown,
  /**
   * There is a connection available.
   */
  Connected,
  /**
   * There seems to be no connection available.
   */
  Disconnected
}
