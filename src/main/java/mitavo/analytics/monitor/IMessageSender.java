package mitavo.analytics.monitor;

import java.net.URI;

/**
 * Message sender interface.
 */
interface IMessageSender {
	/**
	 * Send a message to the specified receiver, and fire the specified callback with the 
	 * resulting message response or exception.
	 * 
	 * @param receiver Destination of the message.
	 * @param payload Content of the message.
	 * @param callBack Callback receiving the response.
	 */
	void SendMessage(URI receiver, MessagePayload payload, ICallback<MessageResponse> callBack);
	/**
	 * Releases the sender's resources. Call it once no further messages will be sent through it.
	 */
	void Dispose();
}
