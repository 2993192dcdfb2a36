/*
 * Holds one log message string, read through getMessage, for passing to listener callbacks.
 */
package mitavo.analytics.monitor;

class LogAnalyticsMonitorEventArgs {
        private String m_message;
        public String getMessage() {
        	return m_message;
        }

        public LogAnalyticsMonitorEventArgs(String message) {
        	m_message = message;
        }
}
