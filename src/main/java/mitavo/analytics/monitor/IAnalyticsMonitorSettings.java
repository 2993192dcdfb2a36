package mitavo.analytics.monitor;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * The settings for how the monitor should behave.
 */
public interface IAnalyticsMonitorSettings {

	/**
	 * Guid identifying the product to monitor.
	 * 
	 * @return Guid identifying the set product.
	 */
	UUID getProductId();

	/**
	 * Gets or sets version of the product. Used for differentiation. 
	 * 
	 * @return Version
	 */
	void setVersion(Version version);
	Version getVersion();

	/**
	 * Gets or sets the logger used by this instance.
	 * 
	 * @return the logger used by this instance
	 */
	void setLoggingInterface(ILogAnalyticsMonitor loggingInterface);
	ILogAnalyticsMonitor getLoggingInterface();

	/**
	 * Gets or sets the storage used to save and load statistics about sessions.
	 * 
	 * @param storageInterface
	 *            storage to save and load statistics about sessions.
	 */
	void setStorageInterface(IStorage storageInterface);
	IStorage getStorageInterface();

	/**
	 * Gets or sets the interval, in milliseconds, at which the storage is saved.
	 */
	void setStorageSaveInterval(long milliseconds);
	/**
	 * Same unit as the setter: milliseconds between storage saves.
	 */
	long getStorageSaveInterval();

	/**
	 * Gets or sets the Uri of the server to send session data to.
	 * 
	 * @return NULL or empty to use the default location.
	 */
	 void setServerUri(URI uri) throws MalformedURLException, URISyntaxException;
	 /**
	  * Reads back the value given to setServerUri. The setter declares both URL and URI
	  * exceptions, so callers must handle them.
	  */
	 URI getServerUri();

	/**
	 * Gets or sets whether the monitor should try to send data automatically to the server.
	 * 
	 * @return True if the monitor should send data to the server; false if the client application is responsible.
	 */
	boolean getSynchronizeAutomatically();
	void setSynchronizeAutomatically(boolean value);

	/**
	 * Gets or sets amount of bandwidth the monitor is allowed to use in total on this installation per day in kilobytes.
	 */
	int getDailyNetworkUtilizationInKB();
	void setDailyNetworkUtilizationInKB(int value);

	/**
	 * Gets or sets the maximum amount of data to store on the disk.
	 */
	int getMaxStorageSizeInKB();
	/**
	 * The limit is in kilobytes, like the daily network budget above.
	 */
	void setMaxStorageSizeInKB(int value);

	/**
	 * Turns Test Mode on or off.
	 * 
	 * @param value
	 *            New Test Mode value
	 */
	void setTestMode(boolean value);
	boolean getTestMode();

	/**
	 * Whether to use SSL or not. True == Use.
	 *  
	 * @param value - New value. 
	 * @throws MalformedURLException, URISyntaxException
	 */
	void setUseSsl(boolean value) throws MalformedURLException, URISyntaxException;
	/**
	 * Reads the flag written by setUseSsl. Note the name differs between the two (Https versus
	 * Ssl).
	 */
	boolean getUseHttps();

	/**
	 * Gets the lat/long location to employ for the current installation of the application.
	 * 
	 * @return the location of the installation
	 */
	LocationCoordinates getLocationCoordinates();
}
