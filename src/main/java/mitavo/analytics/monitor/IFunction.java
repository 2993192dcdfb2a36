package mitavo.analytics.monitor;

/**
 * Unlike ICallback, it returns a result and may throw a checked exception.
 */
interface IFunction<T, TResult> {
	/**
	 * Pure method version of ICallback.
	 * @param data of type T
	 * @return TResult forward type
	 * @throws Exception 
	 */
	public TResult Callback(T data) throws Exception;
}
