package mitavo.analytics.monitor;

/**
 * Class representing the context of a message.
 */
class MessageContext {

	/**
	 * Statistics and policy travel together to the message factory.
	 */
	final StatisticsData Statistics;
	final MonitorPolicy Policy;
	
	MessageContext(StatisticsData statistics, MonitorPolicy policy) {
		Statistics = statistics;
		Policy = policy;
	}
}
