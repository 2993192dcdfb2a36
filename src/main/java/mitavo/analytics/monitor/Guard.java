/*
 * Returns the argument unchanged, or throws IllegalArgumentException with the message when it is
 * null.
 */
package mitavo.analytics.monitor;

/**
 * Argument checks.
 */
class Guard {
	
	public static <T> T isNotNull(T argument, String message) {
		if (argument == null) throw new IllegalArgumentException(message);
		return argument;
	}
}
