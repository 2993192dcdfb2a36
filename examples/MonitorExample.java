/*
 * Runs one monitor session from start to close against the server URI given in args[0], with a
 * trace log attached so its messages and errors print to the console. Between start and stop it
 * records installation info, two feature hits, a timed feature, a feature value and a caught
 * exception. forceSync is called before stop, and the cookie and connectivity are printed once the
 * session has ended.
 */
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import mitavo.analytics.monitor.AnalyticsMonitorFactory;
import mitavo.analytics.monitor.IAnalyticsMonitor;
import mitavo.analytics.monitor.IAnalyticsMonitorSettings;
import mitavo.analytics.monitor.TimingScope;
import mitavo.analytics.monitor.Version;

/**
 * Tracks a little of everything against the analytics server given as the first argument.
 *
 * Run:  java -cp target/classes examples/MonitorExample.java http://127.0.0.1:8642/
 */
public class MonitorExample {
	public static void main(String[] args) throws Exception {
		IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings("B8A318C11AE34C43A1984733EF5001E1", new Version("1.0.0"));
		// With no command-line argument, args[0] throws ArrayIndexOutOfBoundsException before any
		// monitor exists.
		settings.setServerUri(new URI(args[0]));
		settings.setLoggingInterface(AnalyticsMonitorFactory.createTraceMonitor());

		IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(settings);
		monitor.start();

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("edition", "community");
		monitor.setInstallationInfo("example-installation", properties);

		monitor.trackFeature("Example.Open");
		monitor.trackFeature("Example.Save");
		// The timing stops when the try block closes the scope, so it covers about the 50 ms
		// sleep.
		try (TimingScope scope = monitor.trackFeatureStart("Example.Work")) {
			Thread.sleep(50);
		}
		monitor.trackFeatureValue("Example.Items", 42);
		try {
			Integer.parseInt("not a number");
		} catch (NumberFormatException e) {
			// The second argument is sent as the exception's info text.
			monitor.trackException(e, "parsing the example's input");
		}

		monitor.forceSync();
		monitor.stop();

		// The status is read after stop, so it shows the state this session ended in.
		System.out.println("Cookie: " + monitor.getStatus().getCookieID());
		System.out.println("Connectivity: " + monitor.getStatus().getConnectivity());
		monitor.close();
	}
}
