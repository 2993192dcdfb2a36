package mitavo.analytics.monitor;

/**
 * Holds session statistics. Every GetStatisticsToSend must be followed by RegisterStatisticsSend
 * with the sent data, or the same sessions may be sent twice.
 */
interface IStatisticsContainer {
	/**
	 * Start a new session
	 */
	void StartSession();

	/**
	 * End the current session.
	 */
	void EndSession();

	/**
	 * Register a Callback that is triggered when new data
	 * is available and should be transmitted.
	 * @param callback Callback with the container inside.
	 */
	void RegisterNewDataAvailableCallback(ICallback<IStatisticsContainer> callback);

	/**
	 * Get a StatisticsData object representing the statistics sessions.
	 * @return A StatisticsData containing Statistics.Sessions
	 * This object should be sent back by calling RegisterStatisticsSend. Otherwise data might get duplicated.
	 */
	StatisticsData GetStatisticsToSend();

	/**
	 * Register statistic send notifies the container that the data got send
	 * so that the data is not used twice
	 * @param sentStatistics Sessions that has been sent.
	 */
	void RegisterStatisticsSend(StatisticsData sentStatistics);

	/**
	 * Save the current information regarding unsent sessions down to a file.
	 */
	void Save();

	/**
	 * Reports the statistics version held by this container.
	 */
	int GetStatisticsVersion();
}
