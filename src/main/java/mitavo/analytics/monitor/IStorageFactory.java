package mitavo.analytics.monitor;

/**
 * Persists and restores statistics and policy. Every method may throw, so callers must handle
 * storage failures.
 */
interface IStorageFactory {
	/**
	 * Saves the Sessions inside the statistics to disk.
	 * 
	 * @param statistics  containing the sessions
	 * @param settings 
	 */
	void SaveSessions(Statistics statistics, MonitorPolicy settings) throws Exception;

	/**
	 * Write the current policy to storage.
	 * 
	 * @param settings
	 *            to save
	 */
	void SavePolicy(MonitorPolicy settings) throws Exception;

	/**
	 * Write the current statistics to storage.
	 * 
	 * @param settings
	 *            to use when saving
	 * @see #SaveSessions(Statistics, MonitorPolicy)
	 */
	void SaveStatistics(MonitorPolicy settings) throws Exception;

	/**
	 * Load config from storage.
	 * 
	 * @param settings
	 *            to use when creating the sessions
	 * @return statistics 
	 */
	Statistics LoadFromStorage(MonitorPolicy settings) throws InternalMonitorException;

	/**
	 * Releases storage resources.
	 */
	void Dispose();
}
