/*
 * Exercises the public monitor API one job at a time. Most tests start a monitor against the local
 * test server, make tracking calls, and stop the monitor so pending data is sent. They then assert
 * on the XML elements the server received, on the stored sessions or on the log. Some tests pass
 * key=value options to startStub to shape the server's reply. Others run two monitors one after
 * another, to check that cookies, policy replies and unsent sessions carry over to the next run.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * One test for each job the library offers, through the public API against the stand-in server.
 */
public class JobsTest extends MonitorTestCase {

	@Test
	public void settingsTakeProductIdsAndServerUris() throws Exception {
		// The hyphenated spelling of the product id must give the same UUID as the form that the
		// AnalyticsMonitorSettings constructor takes.
		IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings("b8a318c1-1ae3-4c43-a198-4733ef5001e1", null);
		assertEquals(ProductUuid, settings.getProductId());
		assertEquals(ProductUuid, new AnalyticsMonitorSettings(ProductId, null).getProductId());
		// An id one hex digit short, text that is not hex, and null must each throw
		// IllegalArgumentException.
		for (String bad : new String[] { "B8A318C11AE34C43A1984733EF5001E", "not a product id", null }) {
			try {
				AnalyticsMonitorFactory.createSettings(bad, null);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}

		// The default server URI is derived from the product id in lowercase.
		URI productDefault = new URI("http://b8a318c11ae34c43a1984733ef5001e1.monitor-vendor.example/");
		assertEquals(productDefault, settings.getServerUri());
		settings.setServerUri(new URI("http://127.0.0.1:8642/"));
		assertEquals(new URI("http://127.0.0.1:8642/"), settings.getServerUri());
		// A server URI on the tools host falls back to the product default, while the local URI
		// set just before is kept as given.
		settings.setServerUri(new URI("http://tools.vendor.example/"));
		assertEquals(productDefault, settings.getServerUri());
		// setUseSsl changes only the default URI's scheme, to https.
		settings.setUseSsl(true);
		assertEquals(new URI("https://b8a318c11ae34c43a1984733ef5001e1.monitor-vendor.example/"), settings.getServerUri());
	}

	@Test
	public void startSendsTheFirstMessage() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		assertTrue(monitor.getStatus().getIsStarted());

		// The first message is sent asynchronously, so the test waits until the server has
		// received something before it inspects that message.
		await(() -> stub.getReceived().size() > 0);
		Element product = last("Product");
		assertEquals(ProductUuid.toString(), product.getAttribute("id"));
		assertEquals("1.2.3", product.getAttribute("ver"));
		assertEquals(1, received("OSInfo").size());
		assertEquals(1, received("Session").size());
	}

	@Test
	public void featuresAreCounted() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		monitor.trackFeature("Open");
		// Open is tracked twice in this session, so its sessionHit is expected to be 2; the empty
		// and null names must produce no Feature.
		monitor.trackFeatures(new String[] { "Open", "", null, "Save" });
		monitor.stop();

		assertEquals("2", lastNamed("Feature", "Open").getAttribute("sessionHit"));
		assertEquals("1", lastNamed("Feature", "Save").getAttribute("sessionHit"));
		assertNull(lastNamed("Feature", ""));
	}

	@Test
	public void featureTimingsAreSentAndCancelledOnesAreNot() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		// The 20 ms sleep sets a lower bound on the timing that is checked below.
		try (TimingScope scope = monitor.trackFeatureStart("Load")) {
			Thread.sleep(20);
		}
		monitor.trackFeatureStart("Print");
		Thread.sleep(5);
		assertTrue(monitor.trackFeatureStop("Print") > 0);
		TimingScope export = monitor.trackFeatureStart("Export");
		// close after cancel must do nothing, because cancel has already released the scope's
		// monitor.
		export.cancel();
		export.close();
		monitor.trackFeatureStart("Import");
		monitor.trackFeatureCancel("Import");
		monitor.stop();

		// The values attribute has the form count:field:duration; with a trailing semicolon. For
		// example, "1:x:23;" splits into load[2] "23;", which becomes 23 once the semicolon is
		// removed.
		String[] load = lastNamed("FeatureValue", "Load").getAttribute("values").split(":");
		assertEquals("1", load[0]);
		assertTrue(Long.parseLong(load[2].replace(";", "")) >= 20);
		assertTrue(lastNamed("FeatureValue", "Print").getAttribute("values").startsWith("1:"));
		assertNull(lastNamed("FeatureValue", "Export"));
		assertNull(lastNamed("FeatureValue", "Import"));
	}

	@Test
	public void featureValuesAreSent() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		monitor.trackFeatureValue("Pages", 12);
		monitor.stop();

		String values = lastNamed("FeatureValue", "Pages").getAttribute("values");
		// A plain value starts with 0, where a timing starts with 1, and it ends with the tracked
		// number followed by a semicolon.
		assertTrue(values, values.matches("0:\\d+:12;"));
	}

	@Test
	public void exceptionsAreSentWithTheirDetails() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		monitor.trackException(new RuntimeException("outer failure", new IllegalStateException("inner cause")));
		monitor.trackException(new IOException("disk"), "while saving");
		monitor.trackException(new IOException("net"), "user %s, try %s", "ann", 2);
		monitor.trackExceptionRawMessage("KeyFileNotFoundException", "Cannot find key file", "at Main", "at startup");
		monitor.stop();

		List<Element> exceptions = new ArrayList<Element>();
		for (Element element : received("Exception")) {
			// Inner causes are also written as Exception elements, nested inside their outer
			// exception, so only the ones directly under Session are counted.
			if ("Session".equals(element.getParentNode().getNodeName())) {
				exceptions.add(element);
			}
		}
		assertEquals(4, exceptions.size());
		Element outer = exceptions.get(0);
		assertEquals("java.lang.RuntimeException", outer.getAttribute("type"));
		assertEquals("outer failure", outer.getAttribute("message"));
		// The stack trace text is expected to name this test method.
		assertTrue(XmlUtil.ReadElementText(outer).contains("JobsTest.exceptionsAreSentWithTheirDetails"));
		Element inner = (Element) outer.getElementsByTagName("Exception").item(0);
		assertEquals("java.lang.IllegalStateException", inner.getAttribute("type"));
		assertEquals("inner cause", inner.getAttribute("message"));
		assertEquals("while saving", exceptions.get(1).getAttribute("info"));
		// The format string and its arguments are expanded into the info text.
		assertEquals("user ann, try 2", exceptions.get(2).getAttribute("info"));
		Element raw = exceptions.get(3);
		assertEquals("KeyFileNotFoundException", raw.getAttribute("type"));
		assertEquals("Cannot find key file", raw.getAttribute("message"));
		assertEquals("at startup", raw.getAttribute("info"));
		// For a raw exception, the given stack text becomes the element's own text.
		assertEquals("at Main", raw.getTextContent());
	}

	@Test
	public void installationInfoIsSentWithinThePolicysLimits() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		Map<String, String> properties = new LinkedHashMap<String, String>();
		// The 60-character key must arrive cut to 50 characters. Of the 11 properties, the first
		// 10 in insertion order (the long key and key1 to key9) are expected, and key10 is
		// dropped.
		String longKey = new String(new char[60]).replace('\0', 'k');
		properties.put(longKey, "long");
		for (int i = 1; i <= 10; i++) {
			properties.put("key" + i, "value" + i);
		}
		monitor.setInstallationInfo("installation-1", properties);
		monitor.stop();

		assertEquals("installation-1", last("Session").getAttribute("installation"));
		Map<String, String> sent = new LinkedHashMap<String, String>();
		for (Element isp : received("ISP")) {
			sent.put(isp.getAttribute("key"), isp.getAttribute("value"));
		}
		assertEquals(10, sent.size());
		assertEquals("long", sent.get(longKey.substring(0, 50)));
		assertEquals("value9", sent.get("key9"));
		assertFalse(sent.containsKey("key10"));
	}

	@Test
	public void forceSyncSendsAtOnceButNotTwiceWithinTheMinimumInterval() throws Exception {
		// The server's reply sets a minimum of one second between forced syncs, so the second
		// forceSync below must be refused and logged.
		startStub("MinSecondsBetweenForceSync=1");
		IAnalyticsMonitor monitor = monitor(settings(stubUri()));
		monitor.start();
		await(() -> monitor.getStatus().getConnectivity() == ConnectivityStatus.Connected);

		monitor.trackFeature("Forced");
		monitor.forceSync();
		await(() -> lastNamed("Feature", "Forced") != null);
		// A forced sync marks its Monitor element with forced="1".
		assertEquals("1", last("Monitor").getAttribute("forced"));
		monitor.forceSync();
		assertTrue(log.contains("Cannot force a sync at this time"));
	}

	@Test
	public void stopSendsTheRestAndWithoutAutomaticSyncOnlyForceSyncSends() throws Exception {
		startStub("MinSecondsBetweenForceSync=1");
		IAnalyticsMonitor first = monitor(settings(stubUri()));
		first.start();
		first.trackFeature("First");
		first.stop();
		first.close();
		assertNotNull(lastNamed("Feature", "First"));
		// The number of messages received so far becomes the baseline for the monitor that does
		// not sync automatically.
		int sent = stub.getReceived().size();

		IAnalyticsMonitorSettings settings = settings(stubUri());
		settings.setSynchronizeAutomatically(false);
		IAnalyticsMonitor monitor = monitor(settings);
		monitor.start();
		monitor.trackFeature("Saved");
		// With automatic sync off, stopping must send nothing and must write the session to
		// storage instead.
		monitor.stop(500);
		assertEquals(sent, stub.getReceived().size());
		assertTrue(storedSessions().contains("name=\"Saved\""));

		// The same monitor is started again, and forceSync must now deliver the session that was
		// stored.
		monitor.start();
		monitor.forceSync();
		await(() -> lastNamed("Feature", "Saved") != null);
	}

	@Test
	public void statusTellsStartRunTimeCookieConnectivityAndCapabilities() throws Exception {
		IAnalyticsMonitor monitor = startedMonitor();
		AnalyticsMonitorStatus status = monitor.getStatus();
		await(() -> status.getConnectivity() == ConnectivityStatus.Connected);
		assertTrue(status.getIsStarted());
		assertTrue(status.getRunTime() >= 0);
		// Without a reply that changes them, the capabilities show limits of 1000 characters per
		// feature name and 10 installation properties.
		assertEquals(1000, status.getCapabilities().getMaxLengthOfFeatureName());
		assertEquals(10, status.getCapabilities().getMaxNumberOfInstallationProperties());
		String cookie = status.getCookieID();
		assertFalse(cookie.isEmpty());
		monitor.stop();
		// The status object fetched earlier must show the stop, and its cookie must match the
		// Cookie element that was sent.
		assertFalse(status.getIsStarted());
		assertEquals(cookie, last("Cookie").getTextContent());

		IAnalyticsMonitor offline = monitor(settings(closedUri()));
		offline.start();
		offline.stop();
		// A monitor that never reaches a server must report Disconnected after stop.
		assertEquals(ConnectivityStatus.Disconnected, offline.getStatus().getConnectivity());
	}

	@Test
	public void dataThatCouldNotBeSentIsSentOnTheNextStart() throws Exception {
		IAnalyticsMonitorSettings settings = settings(closedUri());
		// Both monitors use file storage in the same folder under the same name, so the second can
		// find the session the first could not send.
		settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath(), "monitor"));
		IAnalyticsMonitor offline = monitor(settings);
		offline.start();
		offline.trackFeature("Offline");
		offline.stop();
		offline.close();

		startStub();
		settings = settings(stubUri());
		settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath(), "monitor"));
		IAnalyticsMonitor online = monitor(settings);
		online.start();
		online.stop();
		assertNotNull(lastNamed("Feature", "Offline"));
	}

	@Test
	public void theServersReplyIsAppliedAndKept() throws Exception {
		// The reply limits feature names to 5 characters, so the 7-character TooLong is dropped
		// and the 5-character Short is sent.
		startStub("MaxFeatureIdSize=5");
		IAnalyticsMonitor first = monitor(settings(stubUri()));
		first.start();
		await(() -> first.getStatus().getConnectivity() == ConnectivityStatus.Connected);
		first.trackFeature("TooLong");
		first.trackFeature("Short");
		first.stop();
		first.close();
		assertNull(lastNamed("Feature", "TooLong"));
		assertNotNull(lastNamed("Feature", "Short"));
		String cookie = first.getStatus().getCookieID();

		// A new monitor must send the first run's cookie and set id 1, and must report the name
		// limit of 5 that it received before.
		IAnalyticsMonitor next = monitor(settings(stubUri()));
		next.start();
		next.stop();
		assertEquals(cookie, last("Cookie").getTextContent());
		assertEquals("1", last("Product").getAttribute("setId"));
		assertEquals(5, next.getStatus().getCapabilities().getMaxLengthOfFeatureName());
	}

	@Test
	public void limitsFromTheSettingsAreApplied() throws Exception {
		startStub();
		IAnalyticsMonitorSettings settings = settings(stubUri());
		settings.setTestMode(true);
		settings.setVersion(new Version(4, 5, 6, 7));
		settings.getLocationCoordinates().setLatitude(55.5);
		settings.getLocationCoordinates().setLongitude(12.25);
		settings.setMaxStorageSizeInKB(64);
		// A short save interval lets the session reach storage while the monitor is still running,
		// which the await below checks.
		settings.setStorageSaveInterval(100);
		IAnalyticsMonitor monitor = monitor(settings);
		monitor.start();
		await(() -> monitor.getStatus().getConnectivity() == ConnectivityStatus.Connected);
		monitor.trackFeature("AutoSaved");
		await(() -> storedSessions().contains("name=\"AutoSaved\""));
		monitor.stop();

		assertEquals("test", last("Monitor").getAttribute("mode"));
		assertEquals("4.5.6.7", last("Product").getAttribute("ver"));
		assertEquals("55.5", last("OSInfo").getAttribute("lat"));
		assertEquals("12.25", last("OSInfo").getAttribute("long"));
		assertEquals(64, monitor.getStatus().getCapabilities().getMaxStorageSizeInKB());

		settings = settings(stubUri());
		// The daily quota is 10 KB. Two names of 999 characters and ten of 991 come to 11,908
		// characters, so the quota must be reported, no FeatureValue may arrive, and the monitor
		// must end Disconnected.
		settings.setDailyNetworkUtilizationInKB(10);
		IAnalyticsMonitor limited = monitor(settings);
		limited.start();
		limited.trackFeature(new String(new char[999]).replace('\0', 'a'));
		limited.trackFeature(new String(new char[999]).replace('\0', 'b'));
		for (int i = 0; i < 10; i++) {
			limited.trackFeatureValue(new String(new char[990]).replace('\0', 'c') + i, i);
		}
		limited.stop();
		assertTrue(log.contains("Bandwidth quota is reached"));
		assertEquals(ConnectivityStatus.Disconnected, limited.getStatus().getConnectivity());
		assertTrue(received("FeatureValue").isEmpty());
	}

	@Test
	public void traceLogPrintsMessagesAndErrorsAndArgumentMistakesAreIgnored() throws Exception {
		startStub();
		IAnalyticsMonitorSettings settings = settings(stubUri());
		settings.setLoggingInterface(AnalyticsMonitorFactory.createTraceMonitor());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		// Standard output and error are captured so the trace log's lines can be checked. The
		// finally block restores both streams.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			IAnalyticsMonitor monitor = monitor(settings);
			monitor.start();
			// A null name, a name of 1001 characters (over the 1000 limit) and an empty
			// installation id must each be logged as errors rather than thrown. Only Valid is
			// sent.
			monitor.trackFeature(null);
			monitor.trackFeature(new String(new char[1001]).replace('\0', 'x'));
			monitor.setInstallationInfo("");
			monitor.trackFeature("Valid");
			monitor.stop();
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}

		assertTrue(out.toString("UTF-8").contains("IAnalyticsMonitor.start: monitor started"));
		String errors = err.toString("UTF-8");
		assertTrue(errors.contains("IAnalyticsMonitor.trackFeature failed: feature name"));
		assertTrue(errors.contains("argument installationId may not be an empty string"));
		assertEquals(1, received("Feature").size());
		assertNotNull(lastNamed("Feature", "Valid"));
	}

	@Test
	public void facadeReachesItsOneMonitor() throws Exception {
		startStub();
		AnalyticsMonitorFacade.create(settings(stubUri()));
		try {
			AnalyticsMonitorFacade.start();
			AnalyticsMonitorFacade.trackFeature("ThroughFacade");
			try {
				// The facade holds a single monitor, so a second create must throw
				// IllegalStateException while the first one exists.
				AnalyticsMonitorFacade.create(ProductId, new Version("1.0"));
				fail("a second create");
			} catch (IllegalStateException expected) {
			}
			AnalyticsMonitorFacade.stop();
			assertFalse(AnalyticsMonitorFacade.getStatus().getIsStarted());
		} finally {
			// close runs even after a failed assertion, so the facade's single monitor is
			// released.
			AnalyticsMonitorFacade.close();
		}
		assertNotNull(lastNamed("Feature", "ThroughFacade"));
	}

	@Test
	public void flowsAndLicencesAreSent() throws Exception {
		// The monitor is cast to the concrete class to call trackFlow, trackFlowGoal, resetFlow
		// and setLicenseInfo.
		AnalyticsMonitor monitor = (AnalyticsMonitor) startedMonitor();
		monitor.trackFlow("Checkout", "Cart");
		monitor.trackFlow("Checkout", "Pay");
		monitor.trackFlowGoal("Checkout", "Paid");
		monitor.resetFlow("Checkout");
		monitor.trackFlow("Checkout", "Cart");
		monitor.setLicenseInfo(new LicenseInfo[] { new LicenseInfo("L-1", "trial") });
		monitor.stop();

		// A flow's transitions carry their totals, and each goal is sent once, in whichever message.
		Map<String, String> transitions = new LinkedHashMap<String, String>();
		List<Element> goals = new ArrayList<Element>();
		for (Element flow : received("Flow")) {
			assertEquals("Checkout", flow.getAttribute("name"));
			Map<String, String> waypoints = new LinkedHashMap<String, String>();
			for (Element wp : children(flow, "Wp")) {
				waypoints.put(wp.getAttribute("id"), wp.getAttribute("name"));
			}
			for (Element t : children(flow, "T")) {
				// For the key ">Cart", the start transition's from id must map to a waypoint with
				// an empty name. Cart is entered once before resetFlow and once after it, so that
				// count is expected to be 2.
				transitions.put(waypoints.get(t.getAttribute("from")) + ">" + waypoints.get(t.getAttribute("to")), t.getAttribute("count"));
			}
			goals.addAll(children(flow, "G"));
		}
		assertEquals("2", transitions.get(">Cart"));
		assertEquals("1", transitions.get("Cart>Pay"));
		assertEquals(1, goals.size());
		assertEquals("Paid", goals.get(0).getAttribute("name"));
		// The goal's order attribute must list the two waypoints that led to it, Cart and Pay.
		assertEquals(2, goals.get(0).getAttribute("order").split(";").length);
		Element licence = last("LicInfo");
		assertEquals("L-1", licence.getAttribute("licenseid"));
		assertEquals("trial", licence.getAttribute("type"));
	}

	@Test
	public void internalFailuresAreSentInTheSession() throws Exception {
		// A session data file from an earlier run is written with text that is not XML, so loading
		// the storage fails while the monitor starts.
		File leftOver = new File(folder.getRoot(), "storage_" + ProductUuid + "_sessiondata_earlier.bin");
		Files.write(leftOver.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
		IAnalyticsMonitor monitor = startedMonitor();
		monitor.stop();

		Element internal = (Element) last("Internal").getElementsByTagName("Exception").item(0);
		assertEquals("LoadStorage", internal.getAttribute("id"));
		String info = internal.getAttribute("info");
		assertTrue(info.startsWith(InternalMonitorException.class.getName()));
		assertTrue(info, info.contains(" at " + StorageFactory.class.getName() + "."));
		// The info must hold readable stack frames, not the default toString of a
		// StackTraceElement array.
		assertFalse(info, info.contains("[Ljava.lang.StackTraceElement;"));
	}

	/**
	 * Only direct children are collected, unlike getElementsByTagName, which also returns nested
	 * descendants.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (tag.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
