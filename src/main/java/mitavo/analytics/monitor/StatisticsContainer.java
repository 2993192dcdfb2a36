/*
 * Records usage data for the current session into one live Statistics object: feature hits and
 * timings, flow waypoints and goals, feature values and exceptions. It persists that data and the
 * monitor policy through the storage factory, and all state is guarded by m_lock. StartSession
 * must run first: it loads stored statistics, trims old sessions and opens a session, and the
 * recording methods return early while no session is active. Each recorded change bumps Version. A
 * sync reads a snapshot through GetStatisticsToSend and hands it back to RegisterStatisticsSend.
 * Registered callbacks are notified outside the lock, either when data accumulates or when Sync
 * forces a sync.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Container for the statistics data. Public access to IStatisticsMonitor and internal access to IStatisticsContainer
 *         The class implements the IStatisticsMonitor interface that is used by the publicly exposed IAnalyticsMonitor
 *         Additionally, the class also implements some internal methods for
 *         setting up the monitor and executing the cloud sync.
 * 
 */
class StatisticsContainer implements IStatisticsMonitor, IStatisticsContainer
{
	/**
	 * Guards the live statistics, the policy runtime status and both flags. Java monitors are
	 * reentrant, so UpdateRuntime can call AddFeatureCancel and AddFlowWaypoint while already
	 * holding it.
	 */
	private final Object m_lock  = new Object();
	private final ILogAnalyticsMonitor m_log;
    /**
     * OnNewDataAvailable iterates over a copy of this list, so a callback that registers another
     * callback during notification does not disturb the loop.
     */
    private List<ICallback<IStatisticsContainer>> m_newDataAvailableCallbacks;

    /**
     * Registers a callback that is notified when new data is available for processing.
     * A callback is only added once.
     */
    @Override
    public void RegisterNewDataAvailableCallback(ICallback<IStatisticsContainer> callback) {        
        // Duplicates are detected with equals, so registering the same instance twice leaves one
        // entry.
        if (!m_newDataAvailableCallbacks.contains(callback)) {
            m_newDataAvailableCallbacks.add(callback);
        }
    }
	
	
	private MonitorPolicy m_policy;
	
	private Statistics m_liveStatistics;
	
	private IStorageFactory m_storageFactory;
	
	/**
	 * Set by an accepted Sync and carried into each snapshot. It is cleared only when a sent copy
	 * that was itself marked forced is registered.
	 */
	private boolean m_isForceSync;
	
	
	/**
	 * Decided once per StartSession. While true, no session is opened, callbacks are not notified
	 * and GetStatisticsVersion returns -1.
	 */
	private boolean m_isBlocked;
	
	
	protected StatisticsContainer(IStorageFactory storageFactory, ILogAnalyticsMonitor log, MonitorPolicy policy){
        m_newDataAvailableCallbacks = new ArrayList<ICallback<IStatisticsContainer>>();
		m_storageFactory = Guard.isNotNull(storageFactory, "storageFactory");
		m_log = Guard.isNotNull(log, "log");
		m_policy = Guard.isNotNull(policy, "policy");
        
        // SavePolicy takes m_lock, so a policy change persists the policy under the same lock as
        // every other storage call.
        m_policy.RegisterChangedCallback(new ICallback<MonitorPolicy>() {
            @Override
            public void Callback(MonitorPolicy parameter) {
                // Force save policy once Changed is called on it.
                SavePolicy();
            }
        });
		// This empty instance is replaced by LoadFromStorage when StartSession runs.
		m_liveStatistics = new Statistics();
	}
	
	@Override
	public void Dispose(){
		// Only the storage factory is released; nothing is saved here.
		this.m_storageFactory.Dispose();		
	}
	
	@Override
	public void StartSession() {
		synchronized(m_lock) {
			if(HasActiveSession()){
				m_log.logError("StartSession ignored because a session is already active");
				return;
			}

			// The runtime status is reset before loading, so counters such as SessionStartCount
			// continue from the reset values.
			m_policy.RuntimeStatus.Reset();
			Exception loadEx = LoadFromStorage();
			
			List<Session> sessions = m_liveStatistics.Sessions;
			
			int count = 0;
			
			// Drops the oldest sessions until the count is below the MaxSessions value,
			// leaving room for the new one. With a limit of 3 and 5 stored sessions, 3 are
			// removed. The size check ends the loop when the limit is zero or negative.
			while(sessions.size() > 0 && sessions.size() >= m_policy.SettingsRestrictions.MaxSessions.Value()){
				sessions.remove(0);
				count++;
			}
			
			if(count > 0){
				m_log.logMessage(String.format("Deleted %d old %s from the queue to make room for the new.", count, count == 1 ? "session" : "sessions"));
			}
			
			// Blocking is evaluated at the current uptime, so the same restriction can block one
			// session start and allow a later one.
			m_isBlocked = m_policy.DataTypeRestrictions.Sessions.IsBlocking(Timing.Uptime());
			
			// The start count grows even for a blocked start, and the next unblocked session
			// copies it into StartCount.
			m_policy.RuntimeStatus.SessionStartCount++;

			if(m_isBlocked){
				m_log.logMessage("Monitoring sessions are blocked." + m_policy.DataTypeRestrictions.Sessions.GetBlockingDescription());
			}else {
				// Always increment version when executing code that updates the live statistics
				m_liveStatistics.Version++;
				m_liveStatistics.StartSession(m_policy.RuntimeStatus.InstallationSettings, m_policy.RuntimeStatus.CurrentApplicationVersion);
				m_liveStatistics.CurrentSession.StartCount = m_policy.RuntimeStatus.SessionStartCount;
				// The load error is null when loading succeeded; a failure is recorded in the new
				// session's internal analytics.
				m_liveStatistics.CurrentSession.InternalAnalytics.TrackException("LoadStorage", loadEx);
			}
			
			// Policy, statistics metadata and sessions are saved in that order, even when the
			// start was blocked.
			SavePolicy();
			SaveStatistics();
			Save();
		}
		// The notification runs after the lock is released, so callbacks execute without holding
		// m_lock.
		OnNewDataAvailable(false);
	}

	private boolean HasActiveSession() {
		return m_liveStatistics != null && m_liveStatistics.CurrentSession != null;
	}
	
	/**
	 * Notifies only when the session is not blocked, and only for a forced sync or while AutoSync
	 * is on.
	 */
	private void OnNewDataAvailable(boolean isSync) {
		if(m_isBlocked){
			return;
		}

		if(isSync || m_policy.RuntimeStatus.AutoSync){
            
            List<ICallback<IStatisticsContainer>> callbacks = new ArrayList<ICallback<IStatisticsContainer>>(m_newDataAvailableCallbacks);
            for(ICallback<IStatisticsContainer> callback : callbacks){
                callback.Callback(this);
            }
		}
	}

	@Override
	public void EndSession() {
		synchronized(m_lock) {
			if(!HasActiveSession())
				return;
			// Runs while the session still exists: it finalises the runtime, cancels running
			// feature timings and adds an empty waypoint to every flow before the session is
			// ended.
			UpdateRuntime(true);
			m_liveStatistics.EndSession();
			// Always increment version when executing code that updates the live statistics
			m_liveStatistics.Version++;
			
			//Cleanup -- might be redundant but at least we know there is no data from the current session.
			m_policy.RuntimeStatus.InstallationSettings.LicenseInfo.clear();
		}
	}

	@Override
	public void AddFeatures(String[] features) {
		synchronized(m_lock) {
			if(!HasActiveSession() 
			|| features == null
			|| 0 == features.length) {
				return;	
			}
			for (String feature: features){
				// Missing features are created, and repeated names each count, so ["a","a"] adds
				// two hits to "a".
				getFeatureByName(feature, true).SessionHit++;				
			}
			// Always increment version when executing code that updates the live statistics
			m_liveStatistics.Version++;		
		}
	}

	@Override
	public void AddFlowWaypoint(String flowName, String waypoint) {
		synchronized(m_lock) {
			if(!HasActiveSession())
				return;
			TimeSpan uptime = Timing.Uptime();
			
			// Flows are keyed by name. With MaxFlowsInSession 5 and 5 flows present, a new name is
			// logged and rejected, while an existing name still gets its waypoint.
			Flow flow = m_liveStatistics.CurrentSession.Flows.get(flowName);
			if (flow == null){
				int maxFlowsInSession = m_policy.SettingsRestrictions.MaxFlowsInSession.Value();
				if (m_liveStatistics.CurrentSession.Flows.size() >= maxFlowsInSession)
				{
					m_log.logError(String.format("Unable to add a new flow. Already have %d uniquely named flows", m_liveStatistics.CurrentSession.Flows.size()));
					return;
				}

				flow = new Flow(flowName, m_liveStatistics.CurrentSession.StartTime, m_policy.SettingsRestrictions);		
				m_liveStatistics.CurrentSession.Flows.put(flowName,flow);
			}
			flow.AddWayPoint(waypoint, uptime);	
			// Always increment version when executing code that updates the live statistics
			m_liveStatistics.Version++;
		}
	}

	@Override
	public void AddFlowGoal(String flowName, String waypoint) {
		synchronized(m_lock) {
			if(!HasActiveSession())
				return;
			Flow flow = m_liveStatistics.CurrentSession.Flows.get(flowName);
			// A goal for an unknown flow is ignored and no flow is created.
			if (null != flow)
			{
				flow.AddGoal(waypoint, Timing.Uptime());
				// Always increment version when executing code that updates the live statistics
				m_liveStatistics.Version++;
			}
		}
	}

	@Override
	public void ResetFlow(String flowName) {
		synchronized(m_lock) {
			if(!HasActiveSession())
				return;
			
	
			TimeSpan uptime = Timing.Uptime();
			
			Flow flow = m_liveStatistics.CurrentSession.Flows.get(flowName);
			if (flow != null){
				flow.Reset(uptime);
			}
		}
	}

	@Override
	public boolean AddFeatureStart(String featureName) {
		synchronized(m_lock) {
			if(!HasActiveSession())
				return false;
	
			Feature feature = getFeatureByName(featureName, true);
			// A feature that is already timing keeps its original start, and the call reports
			// false.
			if (feature.IsActive()){
				return false;
			}
	
			feature.StartTiming(Timing.Uptime());
	
			return true;
		}
	}

	@Override
	public boolean AddFeatureStop(String featureName, int[] durationMilliseconds) {
		boolean valueQueueHalfFull = false;
		boolean recorded = false;
		synchronized(m_lock) {
			if(!HasActiveSession())
				return false;
			
			// Passing false means a stop for a feature that never started returns null instead of
			// creating an entry.
			Feature feature = getFeatureByName(featureName, false);
			if (feature == null || !feature.IsActive()){
				return false;
			}

			TimeSpan uptime = Timing.Uptime();

			//Collect measurement for aggregation
			TimeSpan duration = feature.StopTiming(uptime);

			// A zero-length duration stops the timer but records no value, so the method returns
			// false. The offset is measured from the session start.
			if (duration.getMilliSeconds() > 0){
				long sessionStart = m_liveStatistics.CurrentSession.StartTime.getMilliSeconds();
				long offset = Timing.Uptime().getMilliSeconds() - sessionStart;
				FeatureValue featureValue = new FeatureValue(featureName, FeatureValue.FEATUREVALUE_TIMING, duration.getMilliSeconds(), TimeSpan.FromMilliseconds(offset));
				valueQueueHalfFull = AddFeatureValueItem(featureValue);
				recorded = true;
			}

			// The caller reads the measured duration from the first array element, when the array
			// has one.
			if(durationMilliseconds.length > 0){
				durationMilliseconds[0] = (int) duration.getMilliSeconds();
			}
		}
		// Callers are notified after the lock is released, and only once the value queue is over
		// half full.
		if (valueQueueHalfFull){
			OnNewDataAvailable(false);
		}
		return recorded;

	}
	/**
	 * Callers must hold m_lock and have an active session, because CurrentSession is dereferenced.
	 */
	private boolean AddFeatureValueItem(FeatureValue featureValue)
	{
		int deleted = 0;
		List<FeatureValue> featureValues = m_liveStatistics.CurrentSession.FeatureValues;
		// Keeps at most the maximum, dropping the oldest first, as for exceptions. With a maximum
		// of 10 and 10 stored, one is removed before the add.
		while (featureValues.size() > 0 && featureValues.size() >= m_policy.SettingsRestrictions.MaxSessionFeatureValues.Value()){
			featureValues.remove(0);
			deleted++;
		}
		if (deleted > 0){
			m_log.logMessage(String.format("There has been deleted %d old %s from the queue to make room for the new.", deleted, deleted == 1 ? "feature" : "features"));
		}
		featureValues.add(featureValue);
		// Always increment version when executing code that updates the live statistics
		m_liveStatistics.Version++;
		
		// Uses integer division: with a maximum of 10 the result is true from 6 entries, and with
		// a maximum of 7 it is true from 4.
		return featureValues.size() > (m_policy.SettingsRestrictions.MaxSessionFeatureValues.Value() / 2);
	}

	@Override
	public void AddFeatureCancel(String featureName) {
		synchronized(m_lock) {
			if(!HasActiveSession())
				return;
	
			Feature feature = getFeatureByName(featureName, false);				
			if (feature == null || !feature.IsActive()){
				return;
			}
			// A cancel stops the timer without queueing a timing value.
			feature.StopTiming(Timing.Uptime());
		}
	}

	@Override
	public void AddFeatureValue(String featureName, long value) {
		boolean valueQueueHalfFull = false;
		synchronized(m_lock){
			if(!HasActiveSession())
				return;
			long sessionStart = m_liveStatistics.CurrentSession.StartTime.getMilliSeconds();
			long offset = Timing.Uptime().getMilliSeconds() - sessionStart;
			FeatureValue featureValue = new FeatureValue(featureName, FeatureValue.FEATUREVALUE_VALUE, value, TimeSpan.FromMilliseconds(offset));
			valueQueueHalfFull = AddFeatureValueItem(featureValue);
		}
		if (valueQueueHalfFull){
			OnNewDataAvailable(false);
		}
	}

	@Override
	public void AddException(Throwable exception, String extraInfo) {
		// The private overload repeats the session check under the lock before adding the entry.
		if(exception == null || !HasActiveSession())
			return;
		
		long sessionStart = m_liveStatistics.CurrentSession.StartTime.getMilliSeconds();
		long offset = Timing.Uptime().getMilliSeconds() - sessionStart;		
		ExceptionEntry entry = ExceptionEntry.Create(TimeSpan.FromMilliseconds(offset), exception, extraInfo, m_policy.SettingsRestrictions, m_log);
		
		AddException(entry);
	}
	
	@Override
	public void AddException(String type, String msg, String stackTrace, String extraInfo) {
		if(!HasActiveSession())
			return;
		long sessionStart = m_liveStatistics.CurrentSession.StartTime.getMilliSeconds();
		long offset = Timing.Uptime().getMilliSeconds() - sessionStart;	
		ExceptionEntry entry = ExceptionEntry.Create(TimeSpan.FromMilliseconds(offset), type, msg, stackTrace, extraInfo, m_policy.SettingsRestrictions);
		AddException(entry);
	}
	
	/**
	 * Keeps at most MaxSessionExceptions entries by dropping the oldest first; with a maximum of
	 * 20 and 20 stored, one is removed. Every added entry triggers OnNewDataAvailable, not only
	 * when the queue is half full.
	 */
	private void AddException(ExceptionEntry exceptionEntry){
		synchronized(m_lock){
			if(!HasActiveSession())
				return;		
			
			if(exceptionEntry == null)
				return;
			
			List<ExceptionEntry> exceptions = m_liveStatistics.CurrentSession.Exceptions;
			
			int deleted = 0;
			while(exceptions.size() > 0 && exceptions.size() >= m_policy.SettingsRestrictions.MaxSessionExceptions.Value()){
				exceptions.remove(0);
				deleted++;
			}
			
			if(deleted > 0){
				m_log.logMessage(String.format("There has been deleted %d old %s from the queue to make room for the new.", deleted, deleted == 1 ? "exception" : "exceptions"));
			}
			
			exceptions.add(exceptionEntry);
			// Always increment version when executing code that updates the live statistics
			m_liveStatistics.Version++;
		}
		OnNewDataAvailable(false);		
	}

	@Override
	public void SetInstallationInfo(String installationId, Map<String, String> installationProperties) {
		// If Update throws, the error is logged and Version is left unchanged.
		try{
			synchronized(m_lock) {
				m_policy.RuntimeStatus.InstallationSettings.Update(installationId, installationProperties, m_policy, m_log);
				// Always increment version when executing code that updates the live statistics
				m_liveStatistics.Version++;
			}
		}catch(Exception e ){
			m_log.logError("Error in assigning installation properties: " + e.getMessage());
		}
	}
	
	@Override
	public void SetLicenseInfo(LicenseInfo[] licenseInfo){
		synchronized(m_lock) {
			int maxNumberOfLicenseInfos = m_policy.SettingsRestrictions.MaxNumberOfLicenseInfos.Value();
			for (LicenseInfo info : licenseInfo) {
				
				// Entries are keyed by license identifier. Once the map reaches the maximum, the
				// loop stops, even for an identifier already present; with a maximum of 2 and 2
				// stored, a third info is rejected.
				if (m_policy.RuntimeStatus.InstallationSettings.LicenseInfo.size() < maxNumberOfLicenseInfos){
					m_policy.RuntimeStatus.InstallationSettings.LicenseInfo.put(info.getLicenseIdentifier(),info);
				}else{
					m_log.logMessage(String.format("Can only add %s LicenseInfo instances to the monitor", Integer.toString(maxNumberOfLicenseInfos)));
					break;
				}
			}
		}			
	}

	@Override
	public void Sync() {
		
		synchronized (m_lock) {
			if(!HasActiveSession()){
				return;
			}

			TimeSpan uptime = Timing.Uptime();
			TimeSpan lastForceSync = m_policy.RuntimeStatus.UptimeForLastForceSync;
			// The rate limit applies only when uptime has not fallen below the last force sync.
			// With a minimum of 60 s, a last sync at 100 s and an uptime of 130 s, the difference
			// is 30 s and the sync is refused.
			if (uptime.IsGreaterThanOrEqual(lastForceSync)){
				TimeSpan diff = uptime.Subtract(lastForceSync);			
				if (diff.getSeconds() < m_policy.SettingsRestrictions.MinSecondsBetweenForceSync.Value()){
				
					m_log.logMessage(String.format("Cannot force a sync at this time. There needs to be at least %d seconds between Sync calls",  m_policy.SettingsRestrictions.MinSecondsBetweenForceSync.Value()));
					return;
				}			
			}
			m_policy.RuntimeStatus.UptimeForLastForceSync = uptime;
			m_isForceSync = true;
		}
		// Passing true bypasses the AutoSync setting but still honours blocking.
		OnNewDataAvailable(true);
	
	}

	/**
	 * Callers must hold m_lock and have an active session. With create false, an unknown name
	 * yields null.
	 */
	private Feature getFeatureByName(String featureName, boolean create){
		
		if (m_liveStatistics.CurrentSession.Features.containsKey(featureName))
			return m_liveStatistics.CurrentSession.Features.get(featureName);		
		if (create){
			Feature newFeature = new Feature();
			m_liveStatistics.CurrentSession.Features.put(featureName, newFeature);
			return newFeature;
		}
		return null;
	}
	
	/**
	 * Returns null on success. When storage holds nothing, or when loading throws, the live
	 * statistics start empty; only the thrown case returns an error.
	 */
	private Exception LoadFromStorage(){
		Exception error = null;
		try{
			synchronized(m_lock) {
				Statistics stats = m_storageFactory.LoadFromStorage(m_policy);
				if(stats != null){
					m_liveStatistics = stats;
					return null;
				}			
			}
		}catch(Exception e){			
			error = e;
			m_log.logError("Failed to load the existing statistics, resetting: " + e.getMessage());
		}
		m_liveStatistics = new Statistics();
		return error;
	}
		
	@Override
	public void Save(){
		try{
			synchronized(m_lock) {
				UpdateRuntime(false);
				// The runtime is refreshed before sessions are written together with a copy of the
				// policy. Failures are logged and tracked, not rethrown.
				m_storageFactory.SaveSessions(m_liveStatistics, m_policy.Copy());
			}
		}catch(Exception e){
			m_log.logError("Failed to Save the current state: " + e.getMessage());
			if (m_liveStatistics != null && m_liveStatistics.CurrentSession != null)
				m_liveStatistics.CurrentSession.InternalAnalytics.TrackException("SaveStatistics", e);
		}

	}
	
	void SavePolicy(){
		try{
			synchronized(m_lock) {
				
				m_storageFactory.SavePolicy(m_policy);
			}			
		}catch(Exception e){			
			m_log.logError("Failed to save the current policy state: " + e.getMessage());
			if (m_liveStatistics != null && m_liveStatistics.CurrentSession != null)
				m_liveStatistics.CurrentSession.InternalAnalytics.TrackException("SavePolicy", e);
		}
	}
	
	void SaveStatistics(){
		try{
			synchronized(m_lock) {
				UpdateRuntime(false);
				// Only the policy is passed, since this writes statistics metadata rather than the
				// sessions.
				m_storageFactory.SaveStatistics(m_policy);
			}			
		}catch(Exception e){
			m_log.logError("Failed to save the current statistics state: " + e.getMessage());
			if (m_liveStatistics != null && m_liveStatistics.CurrentSession != null)
				m_liveStatistics.CurrentSession.InternalAnalytics.TrackException("SaveStatisticsMetaData", e);
		}
	}

	@Override
	public int GetStatisticsVersion() {
		synchronized(m_lock){
			// While blocked this returns -1 instead of the real version.
			if(m_liveStatistics == null || m_isBlocked)
				return -1;
			return m_liveStatistics.Version;
		}
	}

	@Override
	public StatisticsData GetStatisticsToSend() {
		synchronized(m_lock) {
			if (null == m_liveStatistics)
				return null;
			// The runtime is refreshed first, so the snapshot carries the session's current
			// duration.
			UpdateRuntime(false);
			return new StatisticsData(m_liveStatistics.CreateSnapshotCopy(), m_isForceSync);
		}
	}

	@Override
	public void RegisterStatisticsSend(StatisticsData copyThatWasSent) {
		synchronized(m_lock) {
			if (m_liveStatistics == null)
				return;
			// If Sync was accepted after an unforced snapshot was taken, registering that snapshot
			// leaves the force flag set for the next send.
			if(copyThatWasSent.IsForceSync){
				m_isForceSync = false;
			}
			m_liveStatistics.SubtractSnapshotCopy(copyThatWasSent.Statistics);
		}

	}

	@Override
	public void SelfAnalyticsTrackException(String location, Exception e) {
		synchronized(m_lock) {
			// Both internal-tracking methods ignore calls made while no session is active.
			Session currentSession = m_liveStatistics.CurrentSession;
			if (currentSession == null)
				return;
			currentSession.InternalAnalytics.TrackException(location, e);
		}
	}

	@Override
	public void SelfAnalyticsTrackExceptionMessage(String location, String exception) {
		synchronized(m_lock) {
			Session currentSession = m_liveStatistics.CurrentSession;
			if (currentSession == null)
				return;
			currentSession.InternalAnalytics.TrackExceptionMessage(location, exception);
		}
	}

	private void UpdateRuntime(boolean completeRuntime) {
		synchronized(m_lock) {
			Session session = m_liveStatistics.CurrentSession;
			if (session == null) return;

			TimeSpan uptime = Timing.Uptime();
			TimeSpan runTime = uptime.Subtract(session.StartTime);

			// A non-positive runtime, for example when uptime is below the session start, leaves
			// the previous Runtime in place.
			if (runTime.getMilliSeconds() > 0){
				session.Runtime = runTime;
			}

			if (completeRuntime){
				
				// AddFeatureCancel looks features up without creating them, so iterating the key
				// set while cancelling does not change the map.
				for (String feature : session.Features.keySet()) {
					if (!session.Features.get(feature).IsActive())
						continue;
					AddFeatureCancel(feature);										
				}				
				// Each flow's name already exists in the map, so the empty waypoint is added to
				// that flow without creating a new one.
				for (Flow flow : session.Flows.values()){
					AddFlowWaypoint(flow.FlowName, "");
				}
			}
		}

	}

}
