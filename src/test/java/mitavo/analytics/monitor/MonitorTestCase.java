package mitavo.analytics.monitor;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import mitavo.analytics.stub.AnalyticsServerStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Monitors wired by AnalyticsMonitorFactory against the analytics server stand-in, with file
 * storage in a temporary folder and a log that records what it is told.
 */
abstract class MonitorTestCase {
	static final String ProductId = "B8A318C11AE34C43A1984733EF5001E1";
	static final UUID ProductUuid = UUID.fromString("b8a318c1-1ae3-4c43-a198-4733ef5001e1");

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	final RecordingLog log = new RecordingLog();
	AnalyticsServerStub stub;
	private final List<IAnalyticsMonitor> m_monitors = new ArrayList<IAnalyticsMonitor>();

	@After
	public void closeAll() {
		for (IAnalyticsMonitor monitor : m_monitors) {
			monitor.close();
		}
		if (stub != null) {
			stub.stop();
		}
	}

	void startStub(String... settings) throws Exception {
		stub = new AnalyticsServerStub(0, settings);
	}

	URI stubUri() throws Exception {
		return new URI("http://127.0.0.1:" + stub.getPort() + "/");
	}

	/**
	 * A port on this machine where nothing listens.
	 */
	static URI closedUri() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return new URI("http://127.0.0.1:" + socket.getLocalPort() + "/");
	}

	/**
	 * Settings for the product pointing at the server, with the recording log and a new file
	 * storage in the test's folder.
	 */
	IAnalyticsMonitorSettings settings(URI server) throws Exception {
		IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings(ProductId, new Version("1.2.3"));
		settings.setServerUri(server);
		settings.setLoggingInterface(log);
		settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath()));
		return settings;
	}

	IAnalyticsMonitor monitor(IAnalyticsMonitorSettings settings) {
		IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(settings);
		m_monitors.add(monitor);
		return monitor;
	}

	/**
	 * A started monitor sending to a newly started stub.
	 */
	IAnalyticsMonitor startedMonitor() throws Exception {
		startStub();
		IAnalyticsMonitor monitor = monitor(settings(stubUri()));
		monitor.start();
		return monitor;
	}

	/**
	 * The elements with this tag in every document the stub received, in order.
	 */
	List<Element> received(String tag) throws Exception {
		List<Element> elements = new ArrayList<Element>();
		for (String document : stub.getReceived()) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))).getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	/**
	 * The last received element with this tag and name attribute, or null.
	 */
	Element lastNamed(String tag, String name) throws Exception {
		Element found = null;
		for (Element element : received(tag)) {
			found = name.equals(element.getAttribute("name")) ? element : found;
		}
		return found;
	}

	Element last(String tag) throws Exception {
		List<Element> elements = received(tag);
		return elements.isEmpty() ? null : elements.get(elements.size() - 1);
	}

	/**
	 * The text of the session data files in the test's folder.
	 */
	String storedSessions() throws Exception {
		StringBuilder text = new StringBuilder();
		for (File file : folder.getRoot().listFiles()) {
			if (file.getName().contains("_sessiondata_")) {
				text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}

	/**
	 * Waits up to ten seconds for what has no completion of its own to wait on, such as the
	 * automatic send after start.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	static class RecordingLog implements ILogAnalyticsMonitor {
		final List<String> messages = new ArrayList<String>();
		final List<String> errors = new ArrayList<String>();

		@Override
		public synchronized void logMessage(String message) {
			messages.add(message);
		}

		@Override
		public synchronized void logError(String message) {
			errors.add(message);
		}

		synchronized boolean contains(String part) {
			for (String line : messages) {
				if (line.contains(part)) {
					return true;
				}
			}
			for (String line : errors) {
				if (line.contains(part)) {
					return true;
				}
			}
			return false;
		}
	}
}
