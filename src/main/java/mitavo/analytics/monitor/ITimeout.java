package mitavo.analytics.monitor;

/**
 * Callback registered through ITimer.AddTimeoutCallback.
 */
interface ITimeout {
	/**
	 * Called when timer has expired.
	 */
	void Elapsed();
}
