/*
 * Collects the static helpers that MessageSender uses to enforce a per-day bandwidth limit stored
 * in MonitorPolicy.Info and to build the handler URI. Usage is tracked as a byte count paired with
 * the date it belongs to, and a new calendar day resets the count.
 */
package mitavo.analytics.monitor;

import java.net.URI;

/**
 * Class MessageSendingHelper. A helper for the sending of messages
 */
class MessageSendingHelper {

    /**
     * When the stored date is a different day, yesterday's usage is ignored and only this payload
     * counts. Integer division truncates, so with a 1000 KB limit, 1,020,000 stored bytes plus
     * 4,000 new bytes gives 1000 KB, which is not below the limit and is refused.
     */
    static boolean CanSendWithinDailyBandwidth(
            MonitorPolicy monitorPolicy, long byteCount) {
        long totalByteCount = byteCount;
        if (TimeConverter.IsSameDate(Timing.Now(),
                monitorPolicy.Info.BandwidthUtilizationDate)) {
            totalByteCount = monitorPolicy.Info.BandwidthUtilization + byteCount;
        }
        return (totalByteCount / 1024) < monitorPolicy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB
                .Value().intValue();
    }

    /**
     * Synchronized on the class so concurrent read tasks never lose an increment; on a new day the
     * count restarts at this byte count.
     */
    static synchronized void AddToDailyBandwidth(MonitorPolicy monitorPolicy, long byteCount) {
        if (TimeConverter.IsSameDate(Timing.Now(),
                monitorPolicy.Info.BandwidthUtilizationDate)) {
            monitorPolicy.Info.BandwidthUtilization += byteCount;
        } else {
            monitorPolicy.Info.BandwidthUtilizationDate = Timing.Now();
            monitorPolicy.Info.BandwidthUtilization = byteCount;
        }
    }

    static URI GetUri(URI baseUri, MessageContent messageContent) {
        String query = messageContent == null ? "" : messageContent
                .BuildQueryString();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUri.toString());
        urlBuilder.append(baseUri.toString().endsWith("/") ? "monitor.ashx"
                : "/monitor.ashx");
        urlBuilder.append(query);
        return URI.create(urlBuilder.toString());
    }
}
