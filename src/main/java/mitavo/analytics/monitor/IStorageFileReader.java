package mitavo.analytics.monitor;

/**
 * Read returns null at end of data. Dispose closes the reader.
 */
interface IStorageFileReader extends IDisposable{
	/**
	 * Reads the next buffer of data.
	 * @return the next buffer, or null when there is no more data
	 */
	byte[] Read();
}
