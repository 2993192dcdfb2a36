/*
 * Contract for sending a batch of upload items, reporting whether sending is in progress, and
 * cancelling.
 */
package mitavo.analytics.monitor;

interface IUploadDataTransmitter {
  boolean IsUploading();

  void TransmitData(UploadDataItem[] items);

  void Cancel();
}
