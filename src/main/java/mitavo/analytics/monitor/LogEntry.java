/*
 * Serializable log record holding a time, a message and optional attached file data. The data is
 * either inline as Base64 or referenced by a file ID plus an error code. Constructors normalise a
 * null MIME type or null Base64 text to empty strings. Copy and Equals work field by field.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;

class LogEntry implements Serializable {
  private static final long serialVersionUID = -7812827811885650342L;

  TimeSpan Time;
  String Message;
  String FileMimeType;
  String FileDataAsBase64;
  int DataLength;

  String FileID;
  int ErrorCode;

  public LogEntry(TimeSpan time, String message) {
    this(time, message, null, null, 0);
  }

  /**
   * A null MIME type or Base64 text is stored as "", so after construction only FileID can be
   * null.
   */
  public LogEntry(TimeSpan time, String message, String fileMimeType, String fileDataAsBase64, int dataLength) {
    this.Time = time;
    this.Message = message;
    this.FileMimeType = (fileMimeType == null) ? "" : fileMimeType;
    this.FileDataAsBase64 = (fileDataAsBase64 == null) ? "" : fileDataAsBase64;
    this.DataLength = dataLength;
  }

  /**
   * This form references an uploaded file by ID instead of carrying it inline, so FileDataAsBase64
   * is always empty here.
   */
  public LogEntry(TimeSpan time, String message, String fileMimeType, int dataLength, String fileID, int errorCode) {
    this.Time = time;
    this.Message = message;
    this.FileMimeType = (fileMimeType == null) ? "" : fileMimeType;
    this.FileDataAsBase64 = "";
    this.DataLength = dataLength;
    this.FileID = fileID;
    this.ErrorCode = errorCode;
  }

  /**
   * True only for inline data; entries built with a file ID report false.
   */
  public boolean HasLogFileData() {
    return !StringUtil.IsNullOrEmpty(FileDataAsBase64);
  }

  /**
   * ErrorCode and FileID are not taken by the five-argument constructor, so they are set
   * afterwards.
   */
  public LogEntry Copy() {
    LogEntry copy = new LogEntry(Time, Message, FileMimeType, FileDataAsBase64, DataLength);
    copy.ErrorCode = ErrorCode;
    copy.FileID = FileID;
    return copy;
  }

  /**
   * Capitalised, so it does not override Object.equals; collections that call equals keep
   * comparing by identity.
   */
  public boolean Equals(LogEntry entry) {
    return entry != null &&
        Time.Equals(entry.Time) &&
        Message.equals(entry.Message) &&
        ((FileMimeType == null && entry.FileMimeType == null) || FileMimeType != null && FileMimeType.equals(entry.FileMimeType)) &&
        ((FileDataAsBase64 == null && entry.FileDataAsBase64 == null) || FileDataAsBase64 != null && FileDataAsBase64.equals(entry.FileDataAsBase64)) &&
        DataLength == entry.DataLength &&
        ErrorCode == entry.ErrorCode &&
        ((FileID == null && entry.FileID == null) || FileID != null && FileID.equals(entry.FileID));
  }
}
