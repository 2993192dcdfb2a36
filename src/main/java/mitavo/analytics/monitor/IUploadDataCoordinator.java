/*
 * Contract for queueing upload data, starting and stopping its processing, and reporting handled
 * items through a callback.
 */
package mitavo.analytics.monitor;

interface IUploadDataCoordinator {
  boolean IsUploading();

  void Start();

  void Stop();

  void AddData(String message, byte[] data, String mime);

  void AddDataHandledCallback(ICallback<UploadDataItem[]> callback);

  void Dispose();
}
