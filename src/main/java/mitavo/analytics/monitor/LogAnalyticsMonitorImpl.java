/*
 * Wraps another ILogAnalyticsMonitor and forwards each call to it unchanged, while the F variants
 * first build the text with String.format.
 */
package mitavo.analytics.monitor;

class LogAnalyticsMonitorImpl implements ILogAnalyticsMonitor {
	
	private ILogAnalyticsMonitor m_logger;
	
	public LogAnalyticsMonitorImpl(ILogAnalyticsMonitor logger) {
		m_logger = logger;
	}

    
    @Override
    public void logMessage(String message) {
    	m_logger.logMessage(message);
        
    }


    /**
     * The text is formatted before forwarding, so a bad pattern throws here and never reaches the
     * wrapped logger.
     */
    public void logMessageF(String message, Object... args) {
    	m_logger.logMessage(String.format(message, args));
    }


    @Override
    public void logError(String message) {
    	m_logger.logError(message);
    }


    public void logErrorF(String message, Object... args) {
        m_logger.logError(String.format(message, args));
    }


}
