package mitavo.analytics.monitor;

/**
 * The lookup reply object that is returned as a result of a lookup.
 *
 * @see ILookupCallback
 *
 **/
public class LookupReply {
  private final String key;
  private final boolean wasKeyMatched;
  private final boolean wasServerReached;
  private final boolean isTimeout;
  private final String value;

  /**
   * A timeout reply has isTimeout true, the other flags false and a null value; a server reply is
   * matched only when a value was found.
   */
  LookupReply(String lookupKey, boolean wasKeyMatched, boolean wasServerReached,
              boolean isTimeout, String lookupValue) {
    this.key = lookupKey;
    this.wasKeyMatched = wasKeyMatched;
    this.wasServerReached = wasServerReached;
    this.isTimeout = isTimeout;
    this.value = lookupValue;
  }

  /**
   * Gets the lookup key used to perform the lookup
   * @return The lookup key
   */
  public String getKey() {
    return key;
  }

  /**
   * Indicates whether the key was found at the server or not
   * @return Boolean indicating whether the key was found at the server or not
   */
  public boolean isKeyMatched() {
    return wasKeyMatched;
  }

/**
 * Specified if the server was reached
 * @return Boolean indicating if the server was reached
 */
  public boolean isServerReached() {
    return wasServerReached;
  }

  /**
   * Indicates whether the lookup timed out or not
   * @return Boolean indicating whether the lookup timed out or not
   */
  public boolean isTimeout() {
    return isTimeout;
  }

  /**
   * Gets the lookup value
   * @return The lookup value
   */
  public String getValue() {
    // Null when the key was not matched or the lookup timed out.
    return value;
  }
}
