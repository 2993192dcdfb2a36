package mitavo.analytics.monitor;

/**
 * A waypoint with a time: when it was reached, or the time spent before a goal.
 */
class WaypointWithRuntime {
	final Waypoint Waypoint;
	final TimeSpan Runtime;

	WaypointWithRuntime(Waypoint waypoint, TimeSpan runtime) {
		Waypoint = waypoint;
		Runtime = runtime;
	}
}
