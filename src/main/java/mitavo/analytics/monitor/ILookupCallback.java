package mitavo.analytics.monitor;

/**
 * Interface representing a callback passed to a lookup.
 *
 * @see ILogAnalyticsMonitor
 * @see LookupReply
 **/
public interface ILookupCallback {
 /**
   * The method which is called when the lookup is completed.
	 *
   * @param reply The lookup reply object
   */
  void onCallback(LookupReply reply);
}
