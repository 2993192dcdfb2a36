/*
 * Uploads large data items in two phases. It first posts an XML message stating the total size to
 * obtain an UploadDataPermission, and caches that permission until it expires. It then streams
 * each item through the permission's upload method. TransmitData runs one batch at a time, while
 * Cancel may come from another thread, set m_isCancelled and disconnect the connection published
 * in m_currentRequest. Both phases check and charge the policy's daily bandwidth, and outcomes are
 * written into each item's ResultCode.
 */
package mitavo.analytics.monitor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

class UploadDataTransmitter implements IUploadDataTransmitter {
  private final UUID m_productID;
  private final URI m_baseUri;
  private final MonitorPolicy m_policy;
  private final ILogAnalyticsMonitor m_log;

  /**
   * Shared across batches and replaced only when a query succeeds, including a permission that
   * denies large files.
   */
  private UploadDataPermission m_permission;
  /**
   * The connection in flight, published under m_lock so Cancel can disconnect it. It is cleared
   * after each request.
   */
  private HttpURLConnection m_currentRequest;
  /**
   * Set only by Cancel and never cleared in this class, so every later batch is reported as
   * cancelled.
   */
  private boolean m_isCancelled;

  private boolean m_isUploading;

  private final Object m_lock = new Object();

  UploadDataTransmitter(UUID productID, URI baseUri, MonitorPolicy policy,
      ILogAnalyticsMonitor log) {
    this.m_productID = productID;
    this.m_baseUri = baseUri;
    this.m_policy = policy;
    this.m_log = log;
  }

  public boolean IsUploading() {
    return m_isUploading;
  }

  /**
   * Disconnecting makes blocked stream calls in the uploading thread throw. The flag is set first,
   * so those catch blocks map the failure to UploadCancelled.
   */
  public void Cancel() {
    synchronized (m_lock) {
      try {
        m_isCancelled = true;
        if (m_currentRequest != null)
          m_currentRequest.disconnect();
      } catch (Exception e) {
        // can't do anything about this
      }
    }
  }

  /**
   * The LogFiles element states the summed DataSize; for example, items of 100 and 250 bytes give
   * totalSize "350".
   */
  private MessagePayload BuildUploadPermissionMessage(UploadDataItem[] dataItems) throws Throwable {
    ByteArrayOutputStream memory = new ByteArrayOutputStream();
    MessageContent content = new MessageContent();
    try {
      XmlWriter xml = XmlUtil.CreateXmlWriter(memory);

      MessageFactory.WriteStart(xml, this.m_productID, this.m_policy, null, false, content);

      long totalSize = 0;
      for (int i = 0; i < dataItems.length; i++)
        totalSize += dataItems[i].DataSize;

      XmlUtil.WriteFullElement(xml, "LogFiles", "totalSize", Long.toString(totalSize));

      xml.writeEndElement();
      xml.close();

      // An empty item array marks the message as having no log file requests. This content is
      // later passed to GetUri to build the request address.
      content.HasLogFileRequests = dataItems.length > 0;

      return new MessagePayload(memory.toByteArray(), content);
    } finally {
      memory.close();
    }
  }

  public void TransmitData(UploadDataItem[] dataItems) {
    // Check-and-set under the lock: a second caller returns at once and leaves its items
    // untouched.
    synchronized (m_lock) {
      if (this.IsUploading())
        return;
      this.m_isUploading = true;
    }
    TimeSpan time = Timing.Uptime();
    // resultCode follows the current phase, so a throwable maps to the phase it happened in:
    // NotSend before the query, CouldNotAccessAnalyticsServer during it, CouldNotAccessDataServer
    // during uploads.
    UploadDataResultCode resultCode = UploadDataResultCode.NotSend;
    try {
      if (m_isCancelled) {
        AssignToAll(dataItems, UploadDataResultCode.UploadCancelled);
        return;
      }

      // obtain upload permission if missing or expired
      UploadDataPermission permission = m_permission;
      // The cached permission is reused while uptime has not passed its expiry. For example, with
      // an expiry of 400 s, a batch at 350 s reuses it and one at 401 s queries again.
      if (null == permission || time.IsGreaterThan(permission.IsValidUntil)) {
        resultCode = UploadDataResultCode.CouldNotAccessAnalyticsServer;
        permission = QueryForLargeDataTransfer(BuildUploadPermissionMessage(dataItems), time);

        if (m_isCancelled) {
          AssignToAll(dataItems, UploadDataResultCode.UploadCancelled);
          return;
        }

        // Null covers an exhausted quota, network errors, cancellation and an unparsable reply.
        if (null == permission) {
          AssignToAll(dataItems, resultCode);
          return;
        }

        m_permission = permission;
      }

      if (m_isCancelled) {
        AssignToAll(dataItems, UploadDataResultCode.UploadCancelled);
        return;
      }

      // upload data
      if (permission == null || !permission.IsLargeFilesAllowed) {
        AssignToAll(dataItems, UploadDataResultCode.UploadDataNotAllowed);
        return;
      }

      resultCode = UploadDataResultCode.CouldNotAccessDataServer;
      for (UploadDataItem item : dataItems) {
        boolean uploaded = UploadDataFile(item, permission.Uploader);

        if (m_isCancelled) {
          AssignToAll(dataItems, UploadDataResultCode.UploadCancelled);
          return;
        }

        // The batch stops at the first failed item. UploadDataFile has already set that item's
        // code, and later items keep whatever code they had.
        if (uploaded == false) {
          return;
        }
      }
    } catch (Throwable ex) {
      if (m_isCancelled)
        resultCode = UploadDataResultCode.UploadCancelled;

      m_log.logError("Error encountered in uploading large files. " + ex.getMessage());
      AssignToAll(dataItems, resultCode);
    } finally {
      m_currentRequest = null;

      // Released even after an exception, so the next TransmitData call can run.
      synchronized (m_lock) {
        this.m_isUploading = false;
      }
    }
  }

  /**
   * Returns true once the exchange completes, even if IsSuccess rejects the response. Returns
   * false on an exhausted quota, cancellation or an exception, which stops the batch.
   */
  private boolean UploadDataFile(UploadDataItem item, IUploadMethod uploader) {
    try {
      URLConnection request = uploader.CreateRequest(item);
      long length = uploader.CalculateLength(item);
      // The quota is checked before connecting. For example, a utilization of 2048 bytes logs "2.0
      // KB".
      if (!MessageSendingHelper.CanSendWithinDailyBandwidth(m_policy, length)) {
        String message =
            String.format("Bandwidth quota is reached (%s KB)",
                Double.toString(m_policy.Info.BandwidthUtilization / 1024.0));
        m_log.logMessage(message);

        item.ResultCode = UploadDataResultCode.NotSend;
        return false;
      }

      // make sure payload is transfered once at a time
      request.setRequestProperty("Content-Length", Long.toString(length));
      synchronized (m_lock) {
        // The cast requires the uploader to produce an HttpURLConnection; otherwise the catch
        // records CouldNotAccessDataServer.
        m_currentRequest = (HttpURLConnection) request;
      }

      // Re-checked after publishing, because a Cancel that ran before publication had no
      // connection to disconnect. The item's code is left for TransmitData to set to
      // UploadCancelled.
      if (m_isCancelled)
        return false;

      request.connect();

      OutputStream outputStream = request.getOutputStream();
      try {
        uploader.OutputToStream(item, outputStream);
        outputStream.flush();
      } finally {
        outputStream.close();
      }

      // read response
      StringBuilder builder = new StringBuilder();
      final InputStream stream = request.getInputStream();
      InputStreamReader reader = new InputStreamReader(stream);
      BufferedReader responseReader = new BufferedReader(reader);
      String response = null;
      while ((response = responseReader.readLine()) != null) {
        builder.append(response);
      }
      responseReader.close();
      reader.close();
      stream.close();

      item.ResultCode =
          uploader.IsSuccess(request) ? UploadDataResultCode.Success
              : UploadDataResultCode.CouldNotAccessDataServer;

      synchronized (m_lock) {
        m_currentRequest = null;
      }

      // keep track of bandwidth utilization
      MessageSendingHelper.AddToDailyBandwidth(m_policy, length);
      return true;
    } catch (Exception ex) {
      m_log.logMessage("Failed to upload large data file. " + ex.getMessage());
      item.ResultCode =
          m_isCancelled ? UploadDataResultCode.UploadCancelled
              : UploadDataResultCode.CouldNotAccessDataServer;

      return false;
    } finally {
      synchronized (m_lock) {
        m_currentRequest = null;
      }
    }
  }

  @SuppressWarnings("deprecation")
  private UploadDataPermission QueryForLargeDataTransfer(MessagePayload message, TimeSpan validTime) {
    URI uri = MessageSendingHelper.GetUri(m_baseUri, message.Content);
    try {
      URL url = new URL(uri.toString());
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "keep-alive");
      connection.setDoOutput(true);
      // Only the connect timeout is set, at 10 seconds.
      connection.setConnectTimeout(10000);
      connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      connection.setRequestProperty("Content-Length", Integer.toString(message.Data.length));

      // make sure daily quota is observed
      if (!MessageSendingHelper.CanSendWithinDailyBandwidth(m_policy, message.Data.length)) {
        String msg =
            String.format("Bandwidth quota is reached (%s KB)",
                Double.toString(m_policy.Info.BandwidthUtilization / 1024.0));
        m_log.logMessage(msg);
        return null;
      }

      // make sure payload is transfered once at a time
      synchronized (m_lock) {
        m_currentRequest = connection;
      }

      if (m_isCancelled)
        return null;

      connection.connect();

      OutputStream out = connection.getOutputStream();
      out.write(message.Data);
      out.flush();
      out.close();

      StringBuilder builder = new StringBuilder();
      final InputStream stream = connection.getInputStream();
      InputStreamReader reader = new InputStreamReader(stream);
      BufferedReader responseReader = new BufferedReader(reader);
      String response;
      while ((response = responseReader.readLine()) != null) {
        builder.append(response);
      }
      responseReader.close();
      reader.close();
      stream.close();

      connection.disconnect();

      String serverResponse = builder.toString();

      // keep track of bandwidth utilization
      MessageSendingHelper.AddToDailyBandwidth(m_policy, message.Data.length);
      // The response is charged by character count of its joined lines, with line breaks dropped.
      MessageSendingHelper.AddToDailyBandwidth(m_policy, serverResponse.length());

      // A Cancel that arrives during the exchange discards the reply even though its bandwidth was
      // charged.
      if (m_isCancelled)
        return null;

      return UploadDataPermission.ParseFromXmlString(serverResponse, validTime, m_policy, m_log);
    } catch (Throwable ex) {
      // log exception and bail out
      m_log.logMessage("Failed to obtain large data transfer policy. " + ex.getMessage());
      return null;
    } finally {
      synchronized (m_lock) {
        m_currentRequest = null;
      }
    }
  }

  /**
   * Items already marked Success keep that code. For example, Success and CouldNotAccessDataServer
   * assigned UploadCancelled become Success and UploadCancelled.
   */
  private static void AssignToAll(UploadDataItem[] dataItems, UploadDataResultCode resultCode) {
    for (UploadDataItem uploadDataItem : dataItems) {
      if (uploadDataItem.ResultCode != UploadDataResultCode.Success)
        uploadDataItem.ResultCode = resultCode;
    }
  }
}
