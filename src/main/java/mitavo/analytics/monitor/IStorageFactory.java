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
	 * @param policy 
	 */
	void SaveSessions(Statistics statistics, MonitorPolicy policy) throws Exception;

	/**
	 * Write the current policy to storage.
	 * 
	 * @param policy
	 *            to save
	 */
	void SavePolicy(MonitorPolicy policy) throws Exception;

	/**
	 * Write the current statistics to storage.
	 * 
	 * @param policy
	 *            to use when saving
	 * @see #SaveSessions(Statistics, MonitorPolicy)
	 */
	void SaveStatistics(MonitorPolicy policy) throws Exception;

	/**
	 * Load config from storage.
	 * 
	 * @param policy
	 *            to use when creating the sessions
	 * @return statistics 
	 */
	Statistics LoadFromStorage(MonitorPolicy policy) throws InternalMonitorException;

	/**
	 * Releases storage resources.
	 */
	void Dispose();
}
