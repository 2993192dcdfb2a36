package mitavo.analytics.monitor;

/**Transition information between waypoints in the flow tracking.
*/
class FlowTransition {
	Waypoint LastWayPoint;

	Waypoint ThisWayPoint;

	// total time for this transition
	long TotalTransitionTimeInMilliseconds;
	// number of times this transition is recorded
	int TotalTransitions;

    /**number of recorded transitions that have been synced to the server.
    */
	int TransitionsSynced;

    /**If the flow transition data is synced to the server
    */
	boolean Synced() {
		// A new transition with 0 of 0 synced counts as synced.
		return TotalTransitions == TransitionsSynced;
	}

    /**
     * Initializes a new instance of the FlowTransition class.
     * @param last
     * @param next
     */
	public FlowTransition(Waypoint last, Waypoint next) {
		// Counts and total time start at zero.
		LastWayPoint = last;
		ThisWayPoint = next;
	}

    /**
    Initializes a new instance of the FlowTransition class from cached data.
	 * @param last
	 * @param next
	 * @param totalTransitions
	 * @param transitionsSynced
	 * @param totalTransitionTime
	 */
	public FlowTransition(Waypoint last, Waypoint next, int totalTransitions, int transitionsSynced, long totalTransitionTime) {
		this(last, next);
		TotalTransitions = totalTransitions;
		TransitionsSynced = transitionsSynced;
		TotalTransitionTimeInMilliseconds = totalTransitionTime; 
	}
    
    /**Records one more transition and adds the time it took to the total time.
    @param timeTaken
    */
	public void AddTransition(TimeSpan timeTaken) {
		// The average time is total over count, e.g. 900 ms over 3 transitions is 300 ms.
		TotalTransitions++;
		TotalTransitionTimeInMilliseconds += timeTaken.getMilliSeconds();
	}

	/**
	 * Both waypoints, both counts and the total time must match.
	 */
	boolean Equals(FlowTransition other) {
		return null != other && 
				this.LastWayPoint.Equals(other.LastWayPoint) &&
				this.ThisWayPoint.Equals(other.ThisWayPoint) &&
				this.TotalTransitions == other.TotalTransitions &&
				this.TotalTransitionTimeInMilliseconds == other.TotalTransitionTimeInMilliseconds &&
				this.TransitionsSynced == other.TransitionsSynced;
	}
	
	FlowTransition Copy() {
		return new FlowTransition(LastWayPoint, ThisWayPoint, TotalTransitions, TransitionsSynced, TotalTransitionTimeInMilliseconds);
	}
}
