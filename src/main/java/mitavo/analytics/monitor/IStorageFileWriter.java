/*
 * Buffer writer for storage files; each Write returns a boolean, and Dispose releases it.
 */
package mitavo.analytics.monitor;

interface IStorageFileWriter extends IDisposable {

	boolean Write(byte[] buffer);
}
