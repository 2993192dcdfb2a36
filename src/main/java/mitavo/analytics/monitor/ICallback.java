package mitavo.analytics.monitor;

/**
 * Single-method callback that hands an asynchronous result, such as a message response, back to
 * the caller.
 */
interface ICallback <T> {
	/**
	 * Callback method that is called on a method object
	 * @param data
	 */
	void Callback(T data);
}
