package mitavo.analytics.monitor;

/**
 * Exceptions thrown by the logic of the monitor are of this type.
 */
class InternalMonitorException extends Exception {
	private static final long serialVersionUID = 1L;

	InternalMonitorException(String message, Throwable innerException) {
		super(message, innerException);
	}
}
