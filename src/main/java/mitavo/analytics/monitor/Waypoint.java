package mitavo.analytics.monitor;

/**
 * A named point in a flow, with an id unique in the process.
 */
class Waypoint {
	final String Name;
	final int ID;

	Waypoint(String name, int id) {
		Name = name;
		ID = id;
	}

	boolean Equals(Waypoint other) {
		return other != null && ID == other.ID && Name.equals(other.Name);
	}
}
