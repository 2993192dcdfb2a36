package mitavo.analytics.monitor;

/**
 * Monitor coordinator interface.
 */
interface IMonitorCoordinator {
	/**
	 * Start the MonitorCoordinator
	 */
	void Start();
	/**
	 * Stop the MonitorCoordinator
	 */
	void Stop(int timeoutMs);
	/**
	 * Get the state of the coordinator
	 */
	ConnectivityStatus getStatus();
	/**
	 * Clean-up connections
	 */
	void Dispose();
}
