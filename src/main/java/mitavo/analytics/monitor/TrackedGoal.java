package mitavo.analytics.monitor;

/**
 * A goal reached in a flow, with the waypoints that led to it.
 */
class TrackedGoal {
	final String Name;
	final WaypointWithRuntime[] Waypoints;

	TrackedGoal(String name, WaypointWithRuntime[] waypoints) {
		Name = name;
		Waypoints = waypoints;
	}
}
