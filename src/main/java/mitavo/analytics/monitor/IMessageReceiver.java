package mitavo.analytics.monitor;

/**
 * Message receiver interface.
 */
interface IMessageReceiver {
	/**
	 * Parse a MessageResponse and return the result of the operation.
	 * 
	 * @param response MessageResponse to parse
	 * @return Result of the message parsing.
	 */
	SendMessageResult ParseResponse(MessageResponse response);
}
