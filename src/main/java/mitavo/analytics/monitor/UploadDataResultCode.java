/*
 * Result codes for large-data uploads, each carrying a fixed integer id returned by getValue.
 */
package mitavo.analytics.monitor;

enum UploadDataResultCode {
  Success(0),

  UploadCancelled(1),

  CouldNotAccessAnalyticsServer(2),

  CouldNotAccessDataServer(3),

  UploadDataNotAllowed(4),

  UnknownError(5),

  NotSend(6),

  ManualSyncMode(7);

  private final int id;

  UploadDataResultCode(int id) {
    this.id = id;
  }

  public int getValue() {
    return id;
  }
}
