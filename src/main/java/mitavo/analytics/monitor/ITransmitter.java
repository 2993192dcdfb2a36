package mitavo.analytics.monitor;

/**
 * Transmitter interface.
 */
interface ITransmitter {
	/**
	 * Schedule the Transmitter to send the provided statistics data once.
	 * @param statistics StatisticsData to send.
	 * @param timeoutMs how long to wait for the result; 0 returns at once.
	 * @param callback to notify when send result is done (exceptions included).
	 */
	void Send(StatisticsData statistics, int timeoutMs, ICallback<SendResult> callback);
	/**
	 * Clean-up connections
	 */
	void Dispose();
}
