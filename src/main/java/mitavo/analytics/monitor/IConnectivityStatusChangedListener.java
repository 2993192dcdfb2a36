/*
 * Callback interface that receives the new and previous connectivity status when it changes.
 */
package mitavo.analytics.monitor;

public interface IConnectivityStatusChangedListener {
  void connectivityStatusChanged(ConnectivityStatusChangedEventArgs args);
}
