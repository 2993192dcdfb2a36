package mitavo.analytics.monitor;

/**
 * Transmitter interface.
 */
interface ITransmitter {
	/**
	 * Schedule the Transmitter to send the provided statistics data once.
	 * @param statistics StatisticsData to send.
	 * @param maxTries of receiver to send to.
	 * @param callback to notify when send result is done (exceptions included).
	 */
	void Send(StatisticsData statistics, int maxTries, ICallback<SendResult> callback);
	/**
	 * Clean-up connections
	 */
	void Dispose();
}
