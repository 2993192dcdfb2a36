/*
 * Decides when collected statistics are saved to storage and sent through the transmitter, using
 * one timer for both. New-data notifications from the container, timer expiry and each send's
 * completion callback all lead to SetupTimer, which arms the timer for the earlier of the next
 * send or the next auto-save. The scheduling flags and uptime marks are shared state guarded by
 * m_lock. Callbacks do nothing until Start has run, and Stop ends with a forced send or a save.
 */
package mitavo.analytics.monitor;

class MonitorCoordinator implements IMonitorCoordinator {
	/**
	 * Upper bound for the retry back-off, and the send interval used when no send is queued.
	 */
	private static final TimeSpan s_24Hours = TimeSpan.FromSeconds(86400);
	private final IStatisticsContainer m_statisticsContainer;
	private final ITimer m_timer;
	private final ITransmitter m_transmitter;
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;
	/**
	 * Set from the moment a send is handed to the transmitter until its callback runs; while set,
	 * new sends are queued instead of started.
	 */
	private boolean m_isSending;
	private boolean m_sendHasBeenQueued;
	private boolean m_dataReceived;
	private ConnectivityStatus m_status;
	/**
	 * Consecutive failed sends, squared in SetupTimer to space out retries; reset on success and
	 * by Start.
	 */
	private int m_retryCount;
	private TimeSpan m_uptimeForNextSend;
	private TimeSpan m_uptimeForNextAutoSave;
	private TimeSpan m_uptimeForLastSend;
	private TimeSpan m_uptimeForLastSave;
	private boolean m_isStarted;
	private final Object m_lock = new Object();
	
	@Override
	public ConnectivityStatus getStatus() {
		return m_status;
	}

	MonitorCoordinator(IStatisticsContainer statisticsContainer, ITimer timer, ITransmitter transmitter, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_statisticsContainer = statisticsContainer;
		m_timer = timer;
		m_transmitter = transmitter;
		m_log = log;
		m_policy = policy;
		m_status = ConnectivityStatus.Unknown;
		
		m_statisticsContainer.RegisterNewDataAvailableCallback(new ICallback<IStatisticsContainer>() {
			@Override
			public void Callback(IStatisticsContainer container) {
				ScheduleSend();				
			}
		});
		
		m_timer.AddTimeoutCallback(new ITimeout() {					
			@Override
			public void Elapsed() {
				TimerElapsed();				
			}
		});
	}

	/**
	 * Flags are decided under the lock, but the save and send run outside it; unless stopped, the
	 * timer is rearmed afterwards so the next auto-save stays scheduled.
	 */
	private void TimerElapsed() {
		TimeSpan uptime = Timing.Uptime();
		boolean performAutoSave = false;
		boolean performSend = false;
		
		synchronized (m_lock) {
			if (!this.m_isStarted) {
				return;
			}

			performAutoSave = uptime.IsGreaterThanOrEqual(this.m_uptimeForNextAutoSave);
			performSend = m_dataReceived && uptime.IsGreaterThanOrEqual(this.m_uptimeForNextSend);
		}
			
		if (performAutoSave) {
			this.PerformSave();
		}
			
		if (performSend) {
			this.PerformSend();
		}
			
		this.SetupTimer(Timing.Uptime());
	}
	
	protected void ScheduleSend()
	    {
			synchronized(m_lock)
	        {
				if (!m_isStarted)
	                return;
	
	            m_dataReceived = true;
	
	            // Only the first notification per cycle arms the timer; later ones only set
	            // m_dataReceived.
	            if (m_sendHasBeenQueued)
	                return;
	
	            m_sendHasBeenQueued = true;
	
	            // A running send rearms the timer in its callback, and that call sees the queued
	            // flag.
	            if (m_isSending)
	                return;
	
	            SetupTimer(Timing.Uptime());
	        }
	    }

	/**
	 * Arms the timer for whichever comes first, the next send or the next auto-save. Both are
	 * measured from uptime.
	 */
	private void SetupTimer(TimeSpan uptime) {
		
		TimeSpan autoSaveInterval = m_policy.RuntimeStatus.StorageSaveIntervalTimeSpan;
		TimeSpan minDelay = TimeSpan.FromMilliseconds(100);
		
		synchronized(m_lock)
		 {
		     if (m_sendHasBeenQueued) {
		         if (m_status != ConnectivityStatus.Disconnected) {
		             // While the status is Unknown or Connected, a queued send is due now, which
		             // becomes the 100 ms minimum delay below.
		             m_uptimeForNextSend = uptime;
		         }
		         else {
		             // Implements a simple retry strategy for sending. The retry send is done with interval unit * retrycount^2 and max every 24 hours
		             
		             long retryInterval = m_policy.SettingsRestrictions.RetrySendInterval.Value();
		             // Example: an interval of 5000 and three failures give 5000*3*3 = 45000 ms
		             // after the last send; the 24-hour cap is 86400000 ms.
		             double retryDelay = retryInterval * m_retryCount * m_retryCount;
		             retryDelay = Math.min(retryDelay, s_24Hours.getMilliSeconds()); 
		             this.m_uptimeForNextSend = this.m_uptimeForLastSend.Add(TimeSpan.FromMilliseconds((long)retryDelay));
		         }
		     }
		     else {
		         m_uptimeForNextSend = m_uptimeForLastSend.Add(s_24Hours);
		     }
		
		     m_uptimeForNextAutoSave = m_uptimeForLastSave.Add(autoSaveInterval);
		
		     TimeSpan untilNextSend = m_uptimeForNextSend.Subtract(uptime);
		     if (untilNextSend.IsLessThanOrEqual(TimeSpan.Zero))
		         untilNextSend = minDelay;
		
		     TimeSpan untilNextAutoSave = m_uptimeForNextAutoSave.Subtract(uptime);
		     if (untilNextAutoSave.IsLessThanOrEqual(TimeSpan.Zero))
		         untilNextAutoSave = minDelay;
		
		     // The timer fires at the smaller of the two delays.
		     TimeSpan delay = untilNextAutoSave.IsGreaterThan(untilNextSend) ? untilNextSend : untilNextAutoSave;
		
		     m_timer.SetTimeout(delay);
		 }
	}

	protected void PerformSave()
	{
		// The save time is recorded first, so SetupTimer places the next auto-save one interval
		// from here.
		m_uptimeForLastSave = Timing.Uptime();
		m_statisticsContainer.Save();
	}
	
	protected void PerformSend() {
		PerformSend(false, 0);
	}

	/**
	 * force skips the already-sending check, so Stop can start a final send even while one is in
	 * flight; timeoutMs is passed through to the transmitter.
	 */
	private void PerformSend(boolean force, final int timeoutMs) {
		
	    final StatisticsData sendingStatistics;
	
	    synchronized (m_lock)
	    {
	        int statisticsVersion = m_statisticsContainer.GetStatisticsVersion();
	        if (statisticsVersion < 0)
	            return;
	
	        TimeSpan now = Timing.Uptime();
	
	        if (!force && m_isSending)
	        {
	            m_sendHasBeenQueued = true;
	            return;
	        }
	
	        // There is nothing newer than the last synced version, so the queued request is
	        // dropped rather than sent.
	        if (statisticsVersion <= m_policy.RuntimeStatus.SyncedVersion)
	        {
	            m_sendHasBeenQueued = false;
	            return;
	        }
	
	        this.PerformSave();
	
	        m_sendHasBeenQueued = false;
	        m_isSending = true;
	        this.m_uptimeForLastSend = now;
	    }
	
	    // m_isSending is already set, so ScheduleSend calls and timer sends arriving meanwhile
	    // only queue.
	    sendingStatistics = this.m_statisticsContainer.GetStatisticsToSend();
	    m_transmitter.Send(sendingStatistics, timeoutMs, new ICallback<SendResult>() {			
			@Override
			public void Callback(SendResult result) {
				synchronized (m_lock)
	             {
	                 try
	                 {
	                     // A result other than Success or Failure changes neither status nor retry
	                     // count; only m_isSending is cleared below.
	                     if (result == SendResult.Success)
	                     {
	                         m_statisticsContainer.RegisterStatisticsSend(sendingStatistics);
	                         PerformSave();
	                         m_status = ConnectivityStatus.Connected;
	                         m_retryCount = 0;
	                     }
	                     else if(result == SendResult.Failure)
	                     {
	                         // Requeueing with status Disconnected makes SetupTimer use the
	                         // squared back-off instead of sending at once.
	                         m_sendHasBeenQueued = true;
	                         m_status = ConnectivityStatus.Disconnected;
	                         m_retryCount++;
	                     }
	                 }
	                 catch(Exception ex)
	                 {
	                     m_log.logError("Failure to handle Send callback: " + ex.getMessage());
	                 }                
	                 finally
	                 {
	                     // Even after a failure above, the send ends and the timer is armed again.
	                     m_isSending = false;
	                     SetupTimer(Timing.Uptime());
	                 }
	             }				
			}
		});
	}

	@Override
	public void Start() {
		// Using the current uptime as both last send and last save puts the first auto-save one
		// interval after Start, and an unqueued send 24 hours after it.
		synchronized (m_lock) {
			m_isStarted = true;
			m_dataReceived = false;
			m_isSending = false;
			m_sendHasBeenQueued = false;
			m_status = ConnectivityStatus.Unknown;
			m_retryCount = 0;
			this.m_uptimeForLastSend = Timing.Uptime();
			this.m_uptimeForLastSave = Timing.Uptime();
		}
		m_statisticsContainer.StartSession();		
	}

	@Override
	public void Stop(int timeoutMs) {
		synchronized (m_lock) {
			m_isStarted = false;
			m_dataReceived = false;
		}
		
		m_statisticsContainer.EndSession();
		
		// With AutoSync a forced send is attempted within timeoutMs; otherwise the data is only
		// saved.
		if (m_policy.RuntimeStatus.AutoSync)
            PerformSend(true, timeoutMs);
        else
            PerformSave();	        
	}

	@Override
	public void Dispose() {
		m_timer.Dispose();
		m_transmitter.Dispose();		
	}

}
