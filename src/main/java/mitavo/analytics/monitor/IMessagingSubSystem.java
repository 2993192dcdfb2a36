package mitavo.analytics.monitor;

/**
 * Message sub system interface.
 */
interface IMessagingSubSystem {
	/**
	 * Sends a Message to destination.
	 * 
	 * @param payload
	 * @param callBack
	 */
	void SendMessage(MessagePayload payload, ICallback<SendMessageResult> callBack);

	/**
	 * Releases resources held by the messaging subsystem.
	 */
	void Dispose();
}
