/*
 * Groups the restriction sets, monitor info, runtime status and transmission blocking that make up
 * one policy, and notifies a single listener on request. Equals compares info, both restriction
 * sets and blocking, leaving RuntimeStatus out, and Copy builds a new policy from each part's own
 * Copy.
 */
package mitavo.analytics.monitor;

class MonitorPolicy {
	DataTypeRestrictions DataTypeRestrictions;
	SettingsRestrictions SettingsRestrictions;
	MonitorInfo Info;
	RuntimeStatus RuntimeStatus;
	BlockingRestriction TransmissionBlocking;
	private ICallback<MonitorPolicy> m_changedCallback;

	MonitorPolicy() {
		DataTypeRestrictions = new DataTypeRestrictions();
        SettingsRestrictions = new SettingsRestrictions();
        Info = new MonitorInfo();
        RuntimeStatus = new RuntimeStatus();
        TransmissionBlocking = new BlockingRestriction();
	}
	
	public boolean Equals(MonitorPolicy policy) {
        if (policy == null)
            return false;

        return Info.Equals(policy.Info) &&
            DataTypeRestrictions.Equals(policy.DataTypeRestrictions) &&
            SettingsRestrictions.Equals(policy.SettingsRestrictions) &&
            TransmissionBlocking.Equals(policy.TransmissionBlocking);
    }
	
	/**
	 * Only one listener is kept; a second registration replaces the first.
	 */
	void RegisterChangedCallback(ICallback<MonitorPolicy> callback) {
		m_changedCallback = callback;
	}
    
    void RaiseChangedEvent() {
        if (m_changedCallback != null)
        	m_changedCallback.Callback(this);
    }
    
    /**
     * The changed callback is not carried over, so a copy notifies no one until a callback is
     * registered on it.
     */
    MonitorPolicy Copy() {
        MonitorPolicy copy = new MonitorPolicy();
        copy.TransmissionBlocking = this.TransmissionBlocking.Copy();
        copy.Info = this.Info.Copy();
        copy.RuntimeStatus = this.RuntimeStatus.Copy();
        copy.DataTypeRestrictions = this.DataTypeRestrictions.Copy();
        copy.SettingsRestrictions = this.SettingsRestrictions.Copy();
        
        return copy;
    }
}
