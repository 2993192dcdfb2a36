/*
 * Callback interface that receives a VersionAvailableEventArgs when a version-available
 * notification is raised.
 */
package mitavo.analytics.monitor;

public interface IVersionAvailableListener {
  void versionAvailable(VersionAvailableEventArgs args);
}
