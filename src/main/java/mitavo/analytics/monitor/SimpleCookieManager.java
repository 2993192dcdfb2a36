package mitavo.analytics.monitor;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that the server's responses set and sends them with the next requests.
 */
class SimpleCookieManager {
	private final ILogAnalyticsMonitor m_log;
	private final CookieManager m_cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	SimpleCookieManager(ILogAnalyticsMonitor log) {
		m_log = log;
	}

	/**
	 * Call after the response has been read.
	 */
	void tryStoreCookies(HttpURLConnection connection) {
		try {
			m_cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
		} catch (Exception e) {
			m_log.logError("Failed to store the server's cookies: " + e.getMessage());
		}
	}

	/**
	 * Call before connecting.
	 */
	void trySetCookies(HttpURLConnection connection) {
		try {
			Map<String, List<String>> headers = m_cookies.get(connection.getURL().toURI(), connection.getRequestProperties());
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				for (String value : header.getValue()) {
					connection.addRequestProperty(header.getKey(), value);
				}
			}
		} catch (Exception e) {
			m_log.logError("Failed to set the cookies: " + e.getMessage());
		}
	}
}
