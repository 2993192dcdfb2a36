/*
 * Pairs a statistics snapshot with whether a forced sync was pending.
 */
package mitavo.analytics.monitor;

class StatisticsData {
	final Statistics Statistics;
	final boolean IsForceSync;


	StatisticsData(Statistics statistics, boolean isForceSync) {
		this.Statistics = statistics;
		this.IsForceSync = isForceSync;
	}
}
