package mitavo.analytics.monitor;

/** Interface for a MessageFactory */
interface IMessageFactory {
	/**
	 * Signify the type of factory.
	 * @return Returns the factory type in a unique number used to
	 * identify it in the communication protocol between the client and server.
	 */
	int getMessageFactoryVersion();
	
	/**
	 * Build a StatisticsMessage to be sent to the server
	 * @param context The statistics data to be encoded and sent, together with the monitor policy
	 */
	MessagePayload BuildStatisticsMessage(MessageContext context);
}
