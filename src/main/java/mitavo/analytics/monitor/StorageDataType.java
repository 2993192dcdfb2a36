package mitavo.analytics.monitor;

/**
 *'Location' in storage of different types of data.
 * 
 */
public enum StorageDataType{
	/**
	 * Monitor policy settings. 
	 */
	Policy,
	/**
	 * Statistics metadata. Whitelisted information of statistics but not the statistics themselves
	 */
	Statistics,
	/**
	 * The sessions and related data. Contains the main statistics object and the current version
	 */
	SessionData
}
