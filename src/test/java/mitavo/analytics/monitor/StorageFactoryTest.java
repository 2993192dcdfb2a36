/*
 * Round-trips a MonitorPolicy and Statistics through StorageFactory over a FileStorage in the test
 * folder. Each load uses a fresh factory, so only what reached the folder can come back. Other
 * tests check that saved sessions are cut to MaxStorageSizeInKB, and that a StatisticsContainer
 * started on stored sessions keeps at most MaxSessions. They also check that an empty folder loads
 * as null, and that policy blocking read from hand-written XML works with no start time.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * StorageFactory with FileStorage keeping the policy, statistics and sessions from one run to
 * the next, and the storage size levels.
 */
public class StorageFactoryTest extends MonitorTestCase {
	/**
	 * JUnit builds a new instance for each test, so every test starts from a default policy and
	 * empty statistics.
	 */
	private final MonitorPolicy policy = new MonitorPolicy();
	private final Statistics statistics = new Statistics();

	private StorageFactory newStorage() throws Exception {
		// Each call opens the same folder, so a second factory reads what an earlier one saved.
		return new StorageFactory(log, ProductUuid, new FileStorage(folder.getRoot().getPath()));
	}

	@Test
	public void policyStatisticsAndSessionsSurviveASaveAndALoad() throws Exception {
		policy.Info.Cookie = "cookie-1";
		policy.Info.AlternativeUri = URI.create("http://alternative.example/");
		policy.DataTypeRestrictions.RestrictionVersion = 3;
		// A 600-second feature timing block of type 1, which must still be blocking after the
		// load.
		policy.DataTypeRestrictions.FeatureTiming.SetBlockingTime(Timing.Uptime(), TimeSpan.FromSeconds(600), 1);
		policy.SettingsRestrictions.SettingsVersion = 2;
		policy.SettingsRestrictions.MinSecondsBetweenForceSync.SetValue(5);
		policy.RuntimeStatus.SessionStartCount = 7;

		statistics.StartSession(policy.RuntimeStatus.InstallationSettings, new Version(2, 1, 0));
		Session session = statistics.CurrentSession;
		// The installation id, properties and a license are set after the session starts, and the
		// loaded session is expected to carry all three.
		policy.RuntimeStatus.InstallationSettings.Update("install-1", Collections.singletonMap("edition", "pro"), policy, log);
		policy.RuntimeStatus.InstallationSettings.LicenseInfo.put("L-1", new LicenseInfo("L-1", "trial"));
		session.Features.put("Open", new Feature(3));
		session.FeatureValues.add(new FeatureValue("Pages", 0, 12, TimeSpan.FromMilliseconds(40)));
		// The wrapped cause is saved as well and comes back as InnerException with the message
		// "inner".
		session.Exceptions.add(ExceptionEntry.Create(TimeSpan.FromMilliseconds(50),
				new IllegalStateException("outer", new RuntimeException("inner")), "info", policy.SettingsRestrictions, log));
		Flow flow = new Flow("Checkout", session.StartTime, policy.SettingsRestrictions);
		flow.AddWayPoint("Cart", session.StartTime.Add(TimeSpan.FromMilliseconds(10)));
		flow.AddGoal("Paid", session.StartTime.Add(TimeSpan.FromMilliseconds(30)));
		session.Flows.put("Checkout", flow);
		session.InternalAnalytics.TrackExceptionMessage("Somewhere", "went wrong");

		StorageFactory storage = newStorage();
		// Policy, statistics and sessions are saved by separate calls, and the factory is disposed
		// before a new one loads them.
		storage.SavePolicy(policy);
		storage.SaveStatistics(policy);
		storage.SaveSessions(statistics, policy);
		storage.Dispose();

		MonitorPolicy loadedPolicy = new MonitorPolicy();
		// LoadFromStorage fills the policy it is given and returns the statistics.
		Statistics loaded = newStorage().LoadFromStorage(loadedPolicy);

		assertEquals("cookie-1", loadedPolicy.Info.Cookie);
		assertEquals(policy.Info.AlternativeUri, loadedPolicy.Info.AlternativeUri);
		// LocalIdentifier is never set in this test, yet the loaded value must match the saved
		// policy's value.
		assertEquals(policy.Info.LocalIdentifier, loadedPolicy.Info.LocalIdentifier);
		assertEquals(3, loadedPolicy.DataTypeRestrictions.RestrictionVersion);
		assertTrue(loadedPolicy.DataTypeRestrictions.FeatureTiming.IsBlocking(Timing.Uptime()));
		assertEquals(1, loadedPolicy.DataTypeRestrictions.FeatureTiming.BlockingType);
		assertEquals(2, loadedPolicy.SettingsRestrictions.SettingsVersion);
		assertEquals(5, (int) loadedPolicy.SettingsRestrictions.MinSecondsBetweenForceSync.Value());
		assertEquals(7, loadedPolicy.RuntimeStatus.SessionStartCount);

		assertEquals(1, loaded.Sessions.size());
		Session back = loaded.Sessions.get(0);
		assertEquals(session.Id, back.Id);
		assertEquals("2.1.0", back.ApplicationVersion.toString());
		assertEquals("install-1", back.InstallationSettings.InstallationID);
		assertEquals("pro", back.InstallationSettings.InstallationProperties().get("edition"));
		assertEquals("trial", back.InstallationSettings.LicenseInfo.get("L-1").getLicenseType());
		assertEquals(3, back.Features.get("Open").SessionHit);
		assertTrue(back.FeatureValues.get(0).Equals(session.FeatureValues.get(0)));
		ExceptionEntry exception = back.Exceptions.get(0);
		assertEquals(session.Exceptions.get(0).StackTrace, exception.StackTrace);
		assertEquals("java.lang.IllegalStateException", exception.Type);
		assertEquals("info", exception.ExtraInfo);
		assertEquals(50, exception.Time.getMilliSeconds());
		assertEquals("inner", exception.InnerException.Message);
		assertTrue(back.Flows.get("Checkout").Equals(flow));
		assertEquals("Paid", back.Flows.get("Checkout").Goals.get(0).Name);
		assertEquals(1, back.Flows.get("Checkout").Goals.get(0).Waypoints.length);

		// A restriction stored with no start but with an end blocks until that end.
		String stored = "<Policy><Transmission blockstart=\"0\" blockuntil=\"" + (Timing.Now().getTimeInMillis() + 60000)
				+ "\" blocktype=\"4\"/></Policy>";
		// blockuntil lies one minute past the wall-clock now. Deserialize receives both the
		// wall-clock now and the uptime, and the result must be blocking at the current uptime.
		MonitorPolicy blocked = new MonitorPolicy();
		PolicyXmlSerializer.Deserialize(new XmlReader(new ByteArrayInputStream(stored.getBytes(StandardCharsets.UTF_8))),
				blocked, Timing.Now(), Timing.Uptime());
		assertTrue(blocked.TransmissionBlocking.IsBlocking(Timing.Uptime()));
	}

	@Test
	public void sessionsAreCutToFitMaxStorageSize() throws Exception {
		// One KB is set as an explicit value; the ended session's 1100-character feature name
		// alone is larger than that.
		policy.SettingsRestrictions.MaxStorageSizeInKB.SetExplicitValue(1);
		statistics.StartSession(new InstallationSettings(), new Version(1, 0, 0));
		statistics.CurrentSession.Features.put(new String(new char[1100]).replace('\0', 'f'), new Feature(1));
		statistics.EndSession();
		statistics.StartSession(new InstallationSettings(), new Version(1, 0, 0));
		// An exception without a message or extra info, compared when the current session is picked.
		statistics.CurrentSession.Exceptions.add(ExceptionEntry.Create(TimeSpan.Zero, "E", null, "at Main", null, policy.SettingsRestrictions));
		StorageFactory storage = newStorage();

		storage.SaveSessions(statistics, policy);
		Statistics loaded = storage.LoadFromStorage(new MonitorPolicy());
		// Only the current session fits, so the older and larger session is the one dropped.
		assertEquals(1, loaded.Sessions.size());
		assertEquals(statistics.CurrentSession.Id, loaded.Sessions.get(0).Id);

		statistics.EndSession();
		storage.SaveSessions(statistics, policy);
		// Once the last session is ended as well, saving stores no session at all.
		assertEquals(0, storage.LoadFromStorage(new MonitorPolicy()).Sessions.size());
	}

	@Test
	public void aNewSessionDropsTheOldestStoredSessionsBeyondMaxSessions() throws Exception {
		for (int i = 0; i < 3; i++) {
			statistics.StartSession(new InstallationSettings(), new Version(1, 0, 0));
			statistics.EndSession();
		}
		newStorage().SaveSessions(statistics, policy);
		// The limit is lowered only after the three sessions are stored, so it is the container
		// that drops sessions, not the save.
		policy.SettingsRestrictions.MaxSessions.SetValue(2);

		StatisticsContainer container = new StatisticsContainer(newStorage(), log, policy);
		container.StartSession();
		List<Session> sessions = container.GetStatisticsToSend().Statistics.Sessions;
		assertEquals(2, sessions.size());
		// The first of the two sessions is the third one started in the loop, so the older stored
		// sessions are dropped ahead of it.
		assertEquals(statistics.Sessions.get(2).Id, sessions.get(0).Id);
	}

	@Test
	public void nothingStoredLoadsAsNoStatistics() throws Exception {
		// An empty folder gives null, not empty statistics.
		assertNull(newStorage().LoadFromStorage(policy));
	}
}
