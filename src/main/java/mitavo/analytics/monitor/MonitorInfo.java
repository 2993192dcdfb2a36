/*
 * Holds identity and bandwidth-tracking data for the monitor, with value comparison and copying.
 * Equals compares every field, treating two nulls as equal through Match, and Copy produces a new
 * instance carrying the same values.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;
import java.util.UUID;

class MonitorInfo {
	String Cookie = "";
	URI AlternativeUri;
	
	// Used for identifying the session
	String LocalIdentifier = UUID.randomUUID().toString();
	
	// Last date the bandwidth utilization was observed
	Calendar BandwidthUtilizationDate;
	
	// The total bandwidth utilized since "BandwidthUtilizationDate"
	long BandwidthUtilization;
    
	public boolean Equals(MonitorInfo info) {
        if (info == null)
            return false;

        return Cookie.equals(info.Cookie) &&
            Match(AlternativeUri, info.AlternativeUri) &&
            BandwidthUtilization == info.BandwidthUtilization &&
            Match(BandwidthUtilizationDate, info.BandwidthUtilizationDate) &&
            Match(LocalIdentifier, info.LocalIdentifier);
    }
    
    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null.
     */
    private static <T> boolean Match(final T lhs, final T rhs) {
        if (null == lhs)
            return null == rhs;

        return lhs.equals(rhs);
    }
    
    MonitorInfo Copy() {
        MonitorInfo copy = new MonitorInfo();
        // The URI is rebuilt from its string form, while the Calendar and the strings are the same
        // references as in the source.
        copy.AlternativeUri = this.AlternativeUri == null ? null : URI.create(this.AlternativeUri.toString());
        copy.BandwidthUtilization = this.BandwidthUtilization;
        copy.BandwidthUtilizationDate = this.BandwidthUtilizationDate;       
        copy.Cookie = this.Cookie;
        copy.LocalIdentifier = this.LocalIdentifier;
        
        return copy;
    }
}
