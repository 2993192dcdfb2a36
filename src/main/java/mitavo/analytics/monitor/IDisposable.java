/*
 * Contract for releasing held resources; storage file readers and writers extend it.
 */
package mitavo.analytics.monitor;

interface IDisposable {

	void Dispose();

}
