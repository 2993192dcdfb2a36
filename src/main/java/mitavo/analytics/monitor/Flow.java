package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Flow data recorded by the Flow Tracker implementation.
 */
class Flow {
	
    public String FlowName;
    private Waypoint m_lastWaypoint;
    private TimeSpan m_lastWaypointTime = TimeSpan.Zero;

    /**
     * Shared by all flows, so waypoint ids are unique across the process, not per flow.
     */
    private static AtomicInteger s_waypointIds = new AtomicInteger(0);
    
    private SettingsRestrictions m_restrictions;
    
    HashMap<String,Waypoint> Waypoints;
    HashMap<String,FlowTransition> Transitions;
    /**
     * Keeps only the most recent waypoints (5 when no restrictions are given) for the details of
     * goals.
     */
    private CircularQueue<WaypointWithRuntime> m_waypointQueue;
    ArrayList<TrackedGoal> Goals;

	boolean IsSynced() {
		for (FlowTransition transition : Transitions.values()) {
			if (!transition.Synced()) return false;
		}
		return true;
	}

	public Flow(String flowName, TimeSpan startTime) {
		this(flowName, startTime, null);
	}
	
	/**
	 * Initializes a new instance of the Flow class with a flow name.
	 * @param flowName the name of the flow
	 * @param lastWaypointTime the time used as the last waypoint time
	 * @param restrictions the restrictions, or null for defaults
	 */
	public Flow(String flowName, TimeSpan lastWaypointTime, SettingsRestrictions restrictions) {
		FlowName = flowName;
		m_lastWaypointTime = lastWaypointTime;
		m_restrictions = restrictions;

		Transitions = new HashMap<String,FlowTransition>();
		Waypoints = new HashMap<String,Waypoint>();
		Goals = new ArrayList<TrackedGoal>();

		//Default to something decent not growing like mad in performance and memory
		int maxPreviousWaypoints = m_restrictions==null ? 5 : m_restrictions.MaxFlowQueueLength.Value();
        
        m_waypointQueue = new CircularQueue<WaypointWithRuntime>(maxPreviousWaypoints);
	}

	/**
	 * Adds a waypoint to the flow. If there are no waypoints, the flow is connected 
	 * to the null waypoint (a transition from start of the flow to this waypoint is 
	 * recorded.
	 * @param name the name of the waypoint
	 * @param startTime 
	 */
	void AddWayPoint(String name, TimeSpan startTime) {
		// The empty-named waypoint stands for the flow start. The first waypoint after creation or
		// Reset records a transition such as "_Login".
		if (null == m_lastWaypoint) {
			m_lastWaypoint = Waypoints.get("");
			if (null == m_lastWaypoint) {
				m_lastWaypoint = new Waypoint("", s_waypointIds.incrementAndGet());
				Waypoints.put(m_lastWaypoint.Name, m_lastWaypoint);
			}
		}

		Waypoint nextWaypoint = Waypoints.get(name);
		if (null == nextWaypoint) {
			nextWaypoint = new Waypoint(name, s_waypointIds.incrementAndGet());
			Waypoints.put(name, nextWaypoint);
		}

		String transitKey = GetTransitionKey(m_lastWaypoint, nextWaypoint);
		FlowTransition transition = Transitions.get(transitKey);
		if (null == transition) {
			// Without restrictions there is no cap. Past MaxTransitionsInFlow a new pair is not
			// recorded, but the waypoint still becomes the last one and enters the queue.
			if (null == m_restrictions || Transitions.size() < m_restrictions.MaxTransitionsInFlow.Value()) {
				transition = new FlowTransition(m_lastWaypoint, nextWaypoint);
				Transitions.put(transitKey, transition);
			}
		}
		
		// Clamped at zero: last at 5000 ms and start at 4000 ms gives 0.
		TimeSpan timeSinceLast = TimeSpan.FromMilliseconds(Math.max(0, startTime.Subtract(m_lastWaypointTime).getMilliSeconds()));

		m_lastWaypoint = nextWaypoint;
        m_lastWaypointTime = startTime;

		if (null != transition) transition.AddTransition(timeSinceLast);

		m_waypointQueue.Add(new WaypointWithRuntime(nextWaypoint, startTime));
    }

	static String GetTransitionKey(Waypoint last, Waypoint next) {
		// Example key: "A_B"; a missing waypoint contributes an empty name.
		return String.format("%s_%s", null != last ? last.Name : "", null != next ? next.Name : "");
	}
        
    /**Adds a goal hit to the flow. 
     * @param name of the waypoint
     */
	void AddGoal(String name, TimeSpan startTime) {
		// Starting from the goal time, each queued waypoint gets the gap to the time visited
		// before it, floored at zero. If the queue lists B at 15 s then A at 10 s, a goal at 20 s
		// gives B 5 s and A 5 s.
		ArrayList<WaypointWithRuntime> details = new ArrayList<WaypointWithRuntime>();

        // Calculate pairs of waypoints -> position "since last"
        WaypointWithRuntime current;
        TimeSpan next = startTime;
        List<WaypointWithRuntime> queued = m_waypointQueue.Enumerate();

        for (int i = 0 ; i < queued.size(); i++) {
            current = queued.get(i);
            long ticks = next.getTicks() - current.Runtime.getTicks();
            details.add(new WaypointWithRuntime(current.Waypoint, TimeSpan.FromTicks(Math.max(0L, ticks))));
            next = current.Runtime;
        }

        //skip adding a goal if it has no start point, there are no restrictions or the goals array is full
        if (details.size() > 0 && null != m_restrictions && Goals.size() < m_restrictions.MaxGoalsInFlow.Value()) {
        	WaypointWithRuntime[] goalWaypoints = details.toArray(new WaypointWithRuntime[details.size()]);
            Goals.add(new TrackedGoal(name, goalWaypoints));
        }
    }

    /**
    * Resets the last waypoint for a flow and clears the runtime queue (use when generating envelope).
    * @param runtime The runtime timestamp used when getting the flow time since last event (usually flow.ExclusiveRuntime when tracking the exclusive)
    */
    void Reset(TimeSpan runtime) {
        // The next waypoint connects again to the flow start, and runtime is the base for its
        // time.
        m_lastWaypoint = null;
        m_lastWaypointTime = runtime;
        m_waypointQueue.Reset();
    }

    Flow Copy() {
        // The copy has no restrictions, waypoint map or queue, and shares the goal objects.
        Flow result = new Flow(FlowName, m_lastWaypointTime);
        result.m_lastWaypoint = m_lastWaypoint;

        for (String key : Transitions.keySet()) {
			FlowTransition transition = Transitions.get(key);

            result.Transitions.put(key, transition.Copy());
        }
        for (TrackedGoal goal : Goals) {
            result.Goals.add(goal);
        }
        return result;
    }

    /**Check if structure and number of transitions between points is the same    */
	boolean Equals(Flow other) {
        // Goals and waypoints take no part in equality.
        return null != other && other.FlowName.equals(this.FlowName) && this.Matches(other.Transitions);
    }
	
	private boolean Matches(HashMap<String,FlowTransition> transitions) {
		if (this.Transitions.size() != transitions.size()) {
			return false;
		}
		
		for (String key : this.Transitions.keySet()) {
			// A key missing in the other map gives null, which FlowTransition.Equals treats as
			// unequal.
			FlowTransition other = transitions.get(key);
			FlowTransition self = this.Transitions.get(key);

			if (!self.Equals(other)) return false;
		}
        return true;
    }

    /**
     * Marks the transitions in other as synced and removes the goals in other from this
     * @param other
     */
	void SubtractCopy(Flow other) {
        // Marks as synced only what the copy held. Transitions recorded since stay unsynced, e.g.
        // copy 3 and now 5 leaves 2 pending. Keys not present here are skipped.
        for (String key : other.Transitions.keySet()) {
        	if (Transitions.containsKey(key)) {
        		this.Transitions.get(key).TransitionsSynced = other.Transitions.get(key).TotalTransitions;
        	}
        }
		for (TrackedGoal goal : other.Goals) {
            this.Goals.remove(goal);
		}
	}
}
