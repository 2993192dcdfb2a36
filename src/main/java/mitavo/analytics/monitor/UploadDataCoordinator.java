/*
 * Queues upload items and hands them to a transmitter on one daemon worker thread. A semaphore
 * wakes the worker when data arrives. The pending list is shared under m_lock, and m_isStarted
 * gates every loop. Handled items are removed, their bytes cleared, the registered callback
 * notified and a summary logged. Start must precede AddData, and every entry point first checks
 * PlatformUtil.IsLargeDataSupported.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UploadDataCoordinator implements IUploadDataCoordinator, Runnable {
  private final IUploadDataTransmitter m_transmitter;
  private final MonitorPolicy m_policy;
  private final ILogAnalyticsMonitor m_log;
  private final Object m_lock = new Object();
  private Semaphore m_dataSignal;

  private final ArrayList<UploadDataItem> m_pendingDataList =
      new ArrayList<UploadDataItem>();
  private ICallback<UploadDataItem[]> m_callback;

  private boolean m_isStarted;
  private Thread m_uploadWorkerThread;


  public void AddDataHandledCallback(ICallback<UploadDataItem[]> callback) {
    m_callback = callback;
  }

  /**
   * Without force, only items still pending are reported, so an item already handled by Stop is
   * not reported twice. With force, items missing from the list are reported anyway. Removal uses
   * identity, since UploadDataItem does not override equals.
   */
  protected void OnDataHandled(UploadDataItem[] items, boolean force) {
    if (items.length == 0) {
      return;
    }

    ArrayList<UploadDataItem> handledItems = new ArrayList<UploadDataItem>();
    synchronized (m_lock) {
      for (UploadDataItem item : items) {
        if (!m_pendingDataList.remove(item) && !force) {
          continue;
        }
        handledItems.add(item);
        item.ClearData();
      }
    }

    if (handledItems.size() == 0) {
      return;
    }

    ICallback<UploadDataItem[]> cb = m_callback;
    UploadDataItem[] dataList = new UploadDataItem[handledItems.size()];
    handledItems.toArray(dataList);

    if (cb != null) {
      // The callback runs outside the lock. With one item the log reads e.g. "Upload process
      // completed for 1 item. Result: NotSend".
      cb.Callback(dataList);
    }

    m_log.logMessage(String.format(
        "Upload process completed for %s item%s. Result%s: %s",
        Integer.toString(handledItems.size()),
        (handledItems.size() == 1 ? "" : "s"),
        (handledItems.size() == 1 ? "" : "s"),
        GetItemsDescription(handledItems)));
  }


  public boolean IsUploading() {
    return m_transmitter != null && m_transmitter.IsUploading();
  }

  UploadDataCoordinator(IUploadDataTransmitter transmitter,
                        MonitorPolicy policy, ILogAnalyticsMonitor log) {
    m_transmitter = transmitter;
    m_policy = policy;
    m_log = log;

    // The semaphore starts with no permits, so the worker sleeps until AddData or Stop releases
    // one.
    if (PlatformUtil.IsLargeDataSupported() && m_transmitter != null) {
      m_dataSignal = new Semaphore(0);
    }
  }

  public void Dispose() {
    try {

      m_dataSignal = null;
    } catch (Exception ignore) {
      // Ignore
    }
  }

  public void AddData(String message, byte[] data, String mime) {
    if (!PlatformUtil.IsLargeDataSupported()) {
      return;
    }

    if (!m_isStarted || m_transmitter == null) {
      return;
    }

    UploadDataItem item = new UploadDataItem(Timing.Uptime(), data, message, mime);


    synchronized (m_lock) {
      // An item is refused once the queue holds at least the maximum: with max 3 and 3 waiting it
      // is logged and dropped, while with max 0 an empty queue still takes one item.
      int maxPendingCount =
          m_policy.SettingsRestrictions.MaxLargeDataItemsWaiting.Value();
      if (m_pendingDataList.size() > 0 &&
          m_pendingDataList.size() >= maxPendingCount) {
        m_log.logMessage(String.format(
            "Unable to add upload data. Already %s pending upload data item%s in the queue",
            Integer.toString(maxPendingCount), (maxPendingCount == 1 ? "" : "s")));
        return;
      }

      m_pendingDataList.add(item);
    }

    // The thread is ensured before signalling; a permit released earlier would not be lost anyway.
    StartUploadWorkerThread();
    m_dataSignal.release();
  }


  private boolean IsThreadAlive() {
    return !(m_uploadWorkerThread == null || !m_uploadWorkerThread.isAlive());
  }

  private void StartUploadWorkerThread() {
    try {
      if (!PlatformUtil.IsLargeDataSupported()) {
        return;
      }

      if (!m_isStarted) {
        return;
      }

      // A quick check outside the lock, rechecked inside, keeps two concurrent callers from
      // starting two threads. The daemon flag keeps the thread from holding the JVM open.
      if (IsThreadAlive()) {
        return;
      }

      synchronized (m_lock) {
        if (IsThreadAlive()) {
          return;
        }

        try {
          m_uploadWorkerThread = new Thread(this);
          m_uploadWorkerThread.setDaemon(true);
          m_uploadWorkerThread.setName("MITAVOAnalyticsMonitor:UploadDataThread");
          m_uploadWorkerThread.start();
        }
        catch (Exception e) {
          m_log.logError("Failed to start data upload thread. " + e.getMessage());
          // Leaving the reference null lets the next AddData try to start the thread again.
          m_uploadWorkerThread = null;
        }
      }
    } catch (Exception e) {
      m_log.logMessage("Error starting upload thread: " + e.getMessage());
    }
  }

  public void Start() {
    if (m_transmitter == null || !PlatformUtil.IsLargeDataSupported()) {
      return;
    }

    // Only the flag is set; the worker thread starts lazily on the first AddData.
    m_isStarted = true;
  }

  public void Stop() {
    if (!PlatformUtil.IsLargeDataSupported() || !m_isStarted) {
      return;
    }

    try {
      // Clearing the flag first makes the worker leave its loop at the next check. The forced
      // OnDataHandled then reports and clears every item still pending, and the release wakes a
      // worker blocked in tryAcquire.
      m_isStarted = false;

      UploadDataItem[] pendingData;

      synchronized (m_lock) {
        pendingData = new UploadDataItem[m_pendingDataList.size()];
        m_pendingDataList.toArray(pendingData);
      }


      m_transmitter.Cancel();
      OnDataHandled(pendingData, true);

      m_dataSignal.release();
    } catch (Exception e) {
      m_log.logMessage(
          "Failed to stop the large data upload gracefully. No action is required: " +
              e.getMessage());
    } finally {
      // Clearing the reference lets a later Start and AddData spawn a fresh thread.
      m_uploadWorkerThread = null;
    }
  }

  public void run() {
    try {
      while (m_isStarted) {
        // The result is ignored: after a permit or after 30 s the whole list is rescanned.
        // Leftover permits only cause empty passes.
        m_dataSignal.tryAcquire(TimeSpan.FromSeconds(30).getMilliSeconds(), TimeUnit.MILLISECONDS);
        if (!m_isStarted) {
          return;
        }

        UploadDataItem[] pendingData;

        synchronized (m_lock) {
          pendingData = new UploadDataItem[m_pendingDataList.size()];
          m_pendingDataList.toArray(pendingData);
        }

        if (pendingData.length == 0) {
          continue;
        }

        if (!m_isStarted) {
          return;
        }

        try {
          m_transmitter.TransmitData(pendingData);
        }
        finally {
          // Items are handled even when TransmitData throws; the exception then ends the loop
          // through the outer catch.
          OnDataHandled(pendingData, false);
        }
      }
    } catch (ThreadDeath stopThread) {
      // Ignore
    } catch (Exception e) {
      // Errors after Stop are not logged, since cancelling the transmitter can make it fail.
      if (m_isStarted) {
        m_log.logMessage("Unhandle to complete upload process correctly: " +
            e.getMessage());
      }
    }
  }


  /**
   * Joins the result code names in list order with ", ", e.g. "NotSend, NotSend".
   */
  private String GetItemsDescription(ArrayList<UploadDataItem> items) {
    StringBuilder builder = new StringBuilder();
    for (UploadDataItem item : items) {
      builder.append(builder.length() == 0 ? "" : ", ");
      builder.append(item.ResultCode.name());
    }
    return builder.toString();

  }
}
