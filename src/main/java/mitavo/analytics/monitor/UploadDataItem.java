/*
 * One upload payload with a random UUID and a result code starting at NotSend. DataSize is
 * captured at construction, so it keeps the original length after ClearData swaps in an empty
 * array.
 */
package mitavo.analytics.monitor;

import java.util.UUID;

class UploadDataItem {
  final UUID ID;
  byte[] Data;
  int DataSize;
  final TimeSpan Time;
  final String Message;
  final String MimeType;
  UploadDataResultCode ResultCode;

  public UploadDataItem(TimeSpan time, byte[] rawData,
                        String message, String mimeType) {
    this.Time = time;
    this.ID = UUID.randomUUID();
    this.Data = rawData;
    DataSize = rawData.length;
    Message = message;
    MimeType = mimeType;
    ResultCode = UploadDataResultCode.NotSend;
  }

  void ClearData() {
    Data = new byte[0];
  }
}
