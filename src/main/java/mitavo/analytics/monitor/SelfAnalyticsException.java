/*
 * Occurrence count and info text that SelfAnalytics keeps per position.
 */
package mitavo.analytics.monitor;

class SelfAnalyticsException
{
    public int Count;
    public String Info;
}
