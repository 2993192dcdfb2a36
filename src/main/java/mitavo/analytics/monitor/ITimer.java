package mitavo.analytics.monitor;

/**
 * Interface for the timeout class.
 */
interface ITimer {
	/**
	 * Set the timeout value.
	 * @param timeSpan time to wait.
	 */
	void SetTimeout(TimeSpan timeSpan);

	/**
	 * add a timeout callback.
	 * @param timeout function to run at timeout.
	 */
	void AddTimeoutCallback(ITimeout timeout);
	
	/**
	 * Releases resources held by the timer.
	 */
	void Dispose();
}
