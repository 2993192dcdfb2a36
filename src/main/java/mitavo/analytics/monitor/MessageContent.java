/*
 * Holds the header fields of a message to the server and turns them into a URL query string. Null
 * fields become empty or default text, and each value is URL-encoded.
 */
package mitavo.analytics.monitor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

class MessageContent {

	int ProtocolVersion;
	String MonitorType;
	Version Build;
	String Cookie;
	boolean IsTestMode;
	UUID ProductID;
	String ApplicationVersion;
	int MonitorSettingsID;
	int RestrictionID;
	boolean HasLogFileRequests;

	String BuildQueryString()
	{
		ArrayList<KeyValue> items = new ArrayList<KeyValue>();
		items.add(new KeyValue("pv", Integer.toString(ProtocolVersion)));
		items.add(new KeyValue("mt", MonitorType == null ? "" : MonitorType));
		items.add(new KeyValue("mb", Build == null ? "0.0.0.0" : Build.toString()));
		items.add(new KeyValue("cv", Cookie == null ? "" : Cookie));
		items.add(new KeyValue("av", ApplicationVersion == null ? "" : ApplicationVersion));
		items.add(new KeyValue("pi", ProductID == null ? "" : ProductID.toString()));
		items.add(new KeyValue("ms", Integer.toString(MonitorSettingsID)));
		items.add(new KeyValue("rs", Integer.toString(RestrictionID)));
		items.add(new KeyValue("tm", IsTestMode ? "1" : "0"));
		
		StringBuilder sb = new StringBuilder();
		for (KeyValue s : items) {
			// The first pair gets '?' and later ones '&'. For example, protocol version 3 yields
			// "?pv=3&mt=...".
			sb.append(sb.length() == 0 ? "?" : "&");
			sb.append(String.format("%s=%s", s.Key, SafeEncode(s.Value)));
		}
		return sb.toString();
	}

	private static String SafeEncode(String value) {
		try
		{
			// Form encoding turns spaces into '+' and reserved characters into %XX escapes. If
			// encoding fails, the value becomes empty.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	class KeyValue
	{
		final String Key;
		final String Value;

		KeyValue(String key, String value)
		{
			this.Key = key;
			this.Value = value;
		}
	}

}
