package mitavo.analytics.monitor;

/// <summary>
/// Interface for a MessageFactory
/// </summary>
interface IMessageFactory {
	/// <summary>
	/// Signify the type of factory.
	/// </summary>
	/// <returns>Returns the factory type in a unique number used to 
	/// identify it in the communication protocol between the client and server.</returns>
	int getMessageFactoryVersion();
	
	/// <summary>
	/// Build a StatisticsMessage to be sent to the server
	/// </summary>
	/// <param name="context">The statistics data to be encoded and sent, together with the monitor policy</param>
	MessagePayload BuildStatisticsMessage(MessageContext context);
}
