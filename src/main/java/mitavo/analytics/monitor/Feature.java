package mitavo.analytics.monitor;

import java.io.Serializable;

/**
 * Feature information.
 */
class Feature implements Serializable {

	private static final long serialVersionUID = -8623076961655541225L;

	/**
     * Number of times this feature have been used
     */
    int SessionHit;
    /**
     * SyncedHits is copied by Copy but takes no part in equality.
     */
    int SyncedHits;
    /**
     * TimeSpan.Zero means "not timing", so a timing started at uptime zero counts as inactive.
     */
    TimeSpan ActiveStartTime;

    /**
    Initializes a new instance of the Feature class.
    */
    public Feature() {
        SessionHit = 0;
        SyncedHits = 0;
        ActiveStartTime = TimeSpan.Zero;
    }

    /**
    Initializes a new instance of the Feature class with a specific number of session hits.
    */
    Feature(int sessionHit) {
        this.SessionHit = sessionHit;
        SyncedHits = 0;
        ActiveStartTime = TimeSpan.Zero;
    }

    /**
     * Starts timing a feature.
     * @param startUptime the time when started
     */
    void StartTiming(TimeSpan startUptime) {
        // Starting an active feature keeps its original start time.
        if (!IsActive()) {
            ActiveStartTime = startUptime;
        }
    }

    /**
    * Stops timing a feature
    * @param stopUptime the time when stopped
    * @return The time elapsed
    */
    TimeSpan StopTiming(TimeSpan stopUptime) {
        TimeSpan timed = TimeSpan.Zero;

        if (IsActive()) {
            // Elapsed time is stop minus start, e.g. 4000 - 1500 = 2500 ms. It is not clamped, and
            // stopping an inactive feature returns zero.
            timed = TimeSpan.FromMilliseconds(stopUptime.getMilliSeconds() - ActiveStartTime.getMilliSeconds());

            ActiveStartTime = TimeSpan.Zero;
        }
        return timed;
    }

    /**
    Checks to see if the feature is being timed or not.
    @return bool true if active, false otherwise
    */
    public boolean IsActive() {
        return !ActiveStartTime.IsZero();
    }

    /**
     *  Overrides the Equals method.
     */
    @Override
    public boolean equals(Object obj) {
    	if (obj instanceof Feature) return Equals((Feature)obj);
    	else return false;
    }
    
    /**
    Compares this feature to another feature.
    */
    public boolean Equals(Feature other) {
    	// Only SessionHit and ActiveStartTime are compared.
    	return SessionHit == other.SessionHit && ActiveStartTime.Equals(other.ActiveStartTime);
    }

    public Feature Copy() {
        Feature result = new Feature();
        result.SessionHit = this.SessionHit;
        result.ActiveStartTime = this.ActiveStartTime;
        result.SyncedHits = this.SyncedHits;
        return result;
    }
}
