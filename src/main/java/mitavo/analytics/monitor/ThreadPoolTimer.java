package mitavo.analytics.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A timer on one daemon thread, so it never keeps the host program alive. Each timeout replaces
 * the pending one and calls every callback once when it fires.
 */
class ThreadPoolTimer implements ITimer {
	private final List<ITimeout> m_callbacks = new CopyOnWriteArrayList<ITimeout>();
	private final ScheduledThreadPoolExecutor m_scheduler;
	private final Object m_lock = new Object();
	private ScheduledFuture<?> m_pending;

	ThreadPoolTimer() {
		m_scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "AnalyticsMonitorTimer");
				thread.setDaemon(true);
				return thread;
			}
		});
		// A timeout still pending at Dispose is dropped.
		m_scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	}

	@Override
	public void SetTimeout(TimeSpan timeSpan) {
		synchronized (m_lock) {
			if (m_scheduler.isShutdown()) {
				return;
			}
			if (m_pending != null) {
				m_pending.cancel(false);
			}
			m_pending = m_scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					Elapsed();
				}
			}, timeSpan.getMilliSeconds(), TimeUnit.MILLISECONDS);
		}
	}

	private void Elapsed() {
		for (ITimeout callback : m_callbacks) {
			// A callback that throws does not stop the others or the timer.
			try {
				callback.Elapsed();
			} catch (RuntimeException e) {
			}
		}
	}

	@Override
	public void AddTimeoutCallback(ITimeout timeout) {
		m_callbacks.add(timeout);
	}

	@Override
	public void Dispose() {
		synchronized (m_lock) {
			m_scheduler.shutdown();
		}
	}
}
