/*
 * Tracks pending lookups by key and answers each exactly once: either from a server reply for its
 * key, or with a timeout reply when its deadline passes. A single scheduled task is always
 * re-armed for the earliest non-zero deadline. AddLookup, HandleServerReply and OnTimeout share
 * the map under m_lock and each calls ScheduleTimeout afterwards. Callbacks are collected under
 * the lock but run later on a cached thread pool, so user code never runs while the lock is held.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LookupHandler {
  private HashMap<String, List<Lookup>> m_lookups = new HashMap<String, List<Lookup>>();
  private ILogAnalyticsMonitor m_log;
  private ScheduledExecutorService m_timerService;
  private ScheduledFuture<?> m_future;
  private final Object m_lock = new Object();
  private final TimeSpan m_maxTimeout;
  private final ExecutorService m_executorService;

  LookupHandler(ILogAnalyticsMonitor log) {
    m_log = log;
    m_timerService = Executors.newScheduledThreadPool(1);
    m_executorService = Executors.newCachedThreadPool();
    m_maxTimeout = TimeSpan.FromHours(24);
  }

  /**
   * A zero timeout means no deadline; otherwise the deadline is uptime plus timeout, e.g. uptime
   * 10 s and timeout 5 s give 15 s. Several lookups may wait on the same key.
   */
  void AddLookup(String key, TimeSpan timeout, ILookupCallback callback) {
    TimeSpan now = Timing.Uptime();
    TimeSpan deadline = timeout.IsZero() ? timeout : now.Add(timeout);

    List<Lookup> list;
    Lookup lookup = new Lookup();
    lookup.Key = key;
    lookup.Callback = callback;
    lookup.Deadline = deadline;

    synchronized (m_lock) {
      if (!m_lookups.containsKey(key)) {
        list = new ArrayList<Lookup>();
        m_lookups.put(key, list);
      }
      else {
        list = m_lookups.get(key);
      }
      list.add(lookup);
    }

    ScheduleTimeout();
  }


  /**
   * Returns a snapshot array, so callers can iterate it while lookups are added or removed.
   */
  String[] GetLookupKeys() {
    synchronized (m_lock) {
      Set<String> keys = m_lookups.keySet();
      return keys.toArray(new String[keys.size()]);
    }
  }

  void Dispose() {
    m_timerService.shutdown();
  }

  /**
   * Cancels any armed timer without interrupting it, then arms one for the earliest non-zero
   * deadline; with no deadlines nothing is armed.
   */
  private void ScheduleTimeout() {
    synchronized (m_lock) {
      if (m_future != null) {
        m_future.cancel(false);
      }

      TimeSpan targetTime = TimeSpan.Zero;
      for (Map.Entry<String, List<Lookup>> pair : m_lookups.entrySet()) {
        for (int i = 0; i < pair.getValue().size(); i++) {
          Lookup lookup = pair.getValue().get(i);
          if (lookup.Deadline.Equals(TimeSpan.Zero)) {
            continue;
          }

          if (targetTime.IsZero() || targetTime.IsGreaterThan(lookup.Deadline)) {
            targetTime = lookup.Deadline;
          }
        }
      }

      // The delay is clamped to 0..24 h: for a deadline of 15000 ms at uptime 12000 ms it is 3000
      // ms, and a past deadline fires at once. A deadline beyond 24 h just fires early, finds
      // nothing expired and re-arms.
      if (targetTime.IsGreaterThan(TimeSpan.Zero)) {
        long delay = Math.min(
            Math.max(0, targetTime.getMilliSeconds() - Timing.Uptime().getMilliSeconds()),
            m_maxTimeout.getMilliSeconds());

        m_future = m_timerService.schedule(new Runnable() {
          public void run() {
            OnTimeout();
          }
        }, delay, TimeUnit.MILLISECONDS);
      }
    }
  }

  private void OnTimeout() {
    TimeSpan now = Timing.Uptime();
    List<CallbackWrapper> callbacks = new ArrayList<CallbackWrapper>();
    synchronized (m_lock) {
      List<String> removeKeys = new ArrayList<String>();
      for (Map.Entry<String, List<Lookup>> pair : m_lookups.entrySet()) {
        // Walking backwards lets remove(i) run without skipping the next element.
        for (int i = pair.getValue().size() - 1; i >= 0; i--) {
          Lookup lookup = pair.getValue().get(i);
          // An expired lookup gets a timeout reply with no value, server not reached and key not
          // matched. Lookups with no deadline or a later one stay.
          boolean expired = !lookup.Deadline.IsZero() && now.IsGreaterThan(lookup.Deadline);
          if (expired && lookup.Callback != null) {
            CallbackWrapper wrapper = new CallbackWrapper();
            wrapper.Key = lookup.Key;
            wrapper.Callback = lookup.Callback;
            wrapper.Reply = new LookupReply(wrapper.Key, false, false, true, null);
            callbacks.add(wrapper);
          }

          if (expired) {
            pair.getValue().remove(i);
          }
        }

        // Empty keys are only collected here and dropped after the loop, because removing from the
        // map while iterating its entry set is not allowed.
        if (pair.getValue().size() == 0) {
          removeKeys.add(pair.getKey());
        }
      }

      for (int i = 0; i < removeKeys.size(); i++) {
        m_lookups.remove(removeKeys.get(i));
      }
    }
    for (int i = 0; i < callbacks.size(); i++) {
      CallbackWrapper wrapper = callbacks.get(i);
      HandleLookupCallback(wrapper);
    }
    // The timer is armed again for the lookups still waiting.
    ScheduleTimeout();
  }

  /**
   * Every lookup waiting on a listed key is answered: matched when a non-null value is present,
   * with the caller's server-reached flag and no timeout. Keys with no pending lookup are ignored.
   */
  void HandleServerReply(String[] keys, HashMap<String, String> values, boolean wasServerReached) {
    List<CallbackWrapper> callbacks = new ArrayList<CallbackWrapper>();
    synchronized (m_lock) {
      // Removal happens in the second loop, so a key listed twice produces two replies for each of
      // its lookups.
      for (int i = 0; i < keys.length; i++) {
        String key = keys[i];
        if (m_lookups.containsKey(key)) {
          List<Lookup> lookupList = m_lookups.get(key);
          String value = null;
          if (values != null && values.containsKey(key)) {
            value = values.get(key);
          }
          for (int j = 0; j < lookupList.size(); j++) {
            Lookup lookup = lookupList.get(j);
            if (lookup.Callback != null) {
              CallbackWrapper wrapper = new CallbackWrapper();
              wrapper.Key = key;
              wrapper.Callback = lookup.Callback;
              wrapper.Reply = new LookupReply(key, value != null, wasServerReached, false, value);
              callbacks.add(wrapper);
            }
          }
        }
      }

      for (int i = 0; i < keys.length; i++) {
        m_lookups.remove(keys[i]);
      }
    }

    // Answered lookups may have held the earliest deadline, so the timer is recomputed.
    ScheduleTimeout();

    for (int i = 0; i < callbacks.size(); i++) {
      HandleLookupCallback(callbacks.get(i));
    }
  }

  /**
   * Running on the cached pool keeps a slow callback from blocking the timer thread or the caller.
   */
  private void HandleLookupCallback(CallbackWrapper wrapper) {
    if (wrapper != null && wrapper.Callback != null) {
      m_executorService.execute(wrapper);
    }
  }

  /**
   * Drops every pending lookup without invoking its callback and disarms the timer.
   */
  void Clear() {
    synchronized (m_lock) {
      m_lookups.clear();
      if (m_future != null) {
        m_future.cancel(false);
      }
    }
  }

  /**
   * Deadline is an uptime value; zero marks a lookup that never times out.
   */
  private class Lookup {
    String Key;
    TimeSpan Deadline;
    ILookupCallback Callback;
  }

  private class CallbackWrapper implements Runnable {
    String Key;
    ILookupCallback Callback;
    LookupReply Reply;

    /**
     * A throwing callback is logged and swallowed so the pool thread survives.
     */
    public void run() {
      try {
        Callback.onCallback(Reply);
      } catch (Exception e) {
        m_log.logError("Lookup callback for " + Key + " raised an exception: " + e.getMessage());
      }
    }
  }
}
