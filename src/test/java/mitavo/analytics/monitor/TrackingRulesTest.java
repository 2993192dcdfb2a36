/*
 * Tests the rules the monitor applies to tracked data, with every test reading its limits from one
 * MonitorPolicy whose SettingsRestrictions it changes before calling the code under test. The
 * tests cover stack-trace cutting, exception-chain depth, argument truncation and formatting,
 * installation-property filtering, whether copies keep their own state, and the daily bandwidth
 * quota. Several assertions also search the inherited log for the messages the rules write.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rules applied to tracked data: exception entries, argument checks, installation settings,
 * copies of the statistics and the policy, and the daily bandwidth quota.
 */
public class TrackingRulesTest extends MonitorTestCase {
	/**
	 * JUnit 4 creates a new test instance for each test method, so every test starts from a fresh
	 * policy and limits set in one test do not carry into another.
	 */
	private final MonitorPolicy policy = new MonitorPolicy();
	/**
	 * This is the policy's own restrictions object, so SetValue here changes the limits the policy
	 * hands to the code under test.
	 */
	private final SettingsRestrictions restrictions = policy.SettingsRestrictions;

	@Test
	public void stackTracesAreCutFromBothEndsWithinTheLimit() {
		Exception exception = new Exception();
		StackTraceElement[] frames = new StackTraceElement[10];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new StackTraceElement("C", "m" + i, "F.java", 1);
		}
		exception.setStackTrace(frames);
		// Each formatted frame is tab, class.method, tab, file, tab, line, newline: 15 characters
		// here, and all ten frames have that length because m0 to m9 have one digit.
		String frame = "\tC.m0\tF.java\t1\n";

		String whole = ExceptionEntry.FormatStackTrace(exception, log, 1000);
		assertEquals(10 * frame.length(), whole.length());
		assertFalse(whole.contains("...."));

		// The limit is 61 characters, while the whole trace is 150. The cut result keeps m0 and
		// m1, a "....\n" line of 5 characters, then m9: 15+15+5+15 = 50 characters.
		String cut = ExceptionEntry.FormatStackTrace(exception, log, 4 * frame.length() + 1);
		assertTrue(cut.length() < 4 * frame.length() + 1);
		assertEquals("\tC.m0\tF.java\t1\n\tC.m1\tF.java\t1\n....\n\tC.m9\tF.java\t1\n", cut);
	}

	@Test
	public void exceptionEntriesKeepAtMostMaxNestedInnerExceptions() {
		Throwable chain = new Exception("level 4");
		for (int level = 3; level >= 0; level--) {
			chain = new Exception("level " + level, chain);
		}
		// The chain runs from level 0 at the outside to level 4. With a depth of 2, the entry
		// keeps the outer exception and two inner ones. With a message limit of 5, "level 0" is
		// shortened to "level".
		restrictions.MaxNestedExceptions.SetValue(2);
		restrictions.MaxExceptionMessage.SetValue(5);

		ExceptionEntry entry = ExceptionEntry.Create(TimeSpan.Zero, chain, "extra", restrictions, log);
		assertEquals("level", entry.Message);
		assertEquals("extra", entry.ExtraInfo);
		assertNull(entry.InnerException.ExtraInfo);
		assertEquals("level", entry.InnerException.InnerException.Message);
		assertNull(entry.InnerException.InnerException.InnerException);
	}

	@Test
	public void argumentsAreTruncatedAndFormatted() {
		ArgumentChecker checker = new ArgumentChecker(new StatisticsContainer(new StorageFactory(log, ProductUuid, new VoidStorage()), log, policy),
				new LogAnalyticsMonitorImpl(log), policy);

		assertEquals("abc", checker.Truncate("M", "p", "abcdef", 3));
		assertTrue(log.contains("M: p exceeds limit and will be truncated; length is 6 chars and limit is 3 chars"));
		// A null value comes back as an empty string, not null.
		assertEquals("", checker.Truncate("M", "p", null, 3));

		assertEquals("user ann, 2", checker.Format("M", "format", "user %s, %s", "ann", 2));
		// When no arguments are passed, the format string is returned unchanged and its %d is not
		// treated as a placeholder.
		assertEquals("100%d", checker.Format("M", "format", "100%d"));
		assertNull(checker.Format("M", "format", "%d", 2));
		assertTrue(log.contains("M failed: format \"%d\" was invalid"));
	}

	@Test
	public void installationSettingsKeepOnlyPropertiesWithinTheLimits() {
		restrictions.MaxInstallationProperties.SetValue(2);
		restrictions.MaxInstallationPropertyKeySize.SetValue(5);
		InstallationSettings settings = new InstallationSettings();
		settings.Update("old", singleton("b", "1"), policy, log);
		settings.Add("h", "2");
		// The copy's map lists these two keys in the other order.
		settings.SubtractCopy(settings.Copy());
		// The copy holds the same pairs in a different order, and subtracting it leaves nothing
		// changed, so the comparison ignores key order.
		assertFalse(settings.HasChanged());

		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("", "empty");
		properties.put("toolong", "x");
		properties.put("a", null);
		properties.put("b", "2");
		properties.put("c", "3");
		// Traced: "" is dropped, "toolong" exceeds 5 characters, "a" with null and "b" fill the
		// limit of 2, and "c" is refused. The earlier "h" is gone, so Update replaces the
		// properties rather than merging them, and a null ID becomes "".
		settings.Update(null, properties, policy, log);

		assertEquals("", settings.InstallationID);
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("a", null);
		expected.put("b", "2");
		assertEquals(expected, settings.InstallationProperties());
		assertTrue(settings.HasChanged());
		assertTrue(log.contains("Property name 'toolong' is too long"));
		assertTrue(log.contains("No more than 2 installation properties are allowed"));
	}

	@Test
	public void copiesKeepTheirOwnStateAndSessionsWithOtherFlowsDiffer() {
		Statistics statistics = new Statistics();
		statistics.StartSession(new InstallationSettings(), new Version(1, 0, 0));
		Session session = statistics.CurrentSession;
		session.HasSendData = true;
		session.InternalAnalytics.TrackExceptionMessage("Somewhere", "went wrong");

		Statistics copy = statistics.Copy();
		// After copying, the copy's current session is still its first listed session, not a
		// separate duplicate.
		assertSame(copy.Sessions.get(0), copy.CurrentSession);
		assertTrue(copy.CurrentSession.HasSendData);
		assertTrue(copy.CurrentSession.InternalAnalytics.HasData());
		copy.CurrentSession.Flows.put("Checkout", new Flow("Checkout", TimeSpan.Zero));
		// Adding a flow only to the copy makes the sessions unequal, so the copy's Flows map is
		// its own and Equals compares flows.
		assertFalse(session.Equals(copy.CurrentSession));

		policy.RuntimeStatus.Location = new LocationCoordinates(55.5, 12.25);
		restrictions.MaxSessions.SetValue(3);
		MonitorPolicy policyCopy = policy.Copy();
		// Resetting after the copy leaves the copy at 3, so restriction values are copied, while
		// the Location object is shared.
		restrictions.MaxSessions.Reset();
		assertEquals(3, (int) policyCopy.SettingsRestrictions.MaxSessions.Value());
		assertSame(policy.RuntimeStatus.Location, policyCopy.RuntimeStatus.Location);
	}

	@Test
	public void theDailyBandwidthQuotaCountsOnlyToday() {
		restrictions.MaxBandwidthUsagePerDayInKB.SetValue(10);
		// The limit is 10 KB, which is 10240 bytes. 10239 passes and 10240 fails, so the check is
		// strictly below the limit.
		assertTrue(MessageSendingHelper.CanSendWithinDailyBandwidth(policy, 10239));
		assertFalse(MessageSendingHelper.CanSendWithinDailyBandwidth(policy, 10240));

		MessageSendingHelper.AddToDailyBandwidth(policy, 9000);
		MessageSendingHelper.AddToDailyBandwidth(policy, 1000);
		assertEquals(10000, policy.Info.BandwidthUtilization);
		// 10000 + 240 = 10240, which is not below the limit.
		assertFalse(MessageSendingHelper.CanSendWithinDailyBandwidth(policy, 240));

		Calendar yesterday = Timing.Now();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		policy.Info.BandwidthUtilizationDate = yesterday;
		// Once the stored date is yesterday, the count no longer applies; adding 240 leaves 240,
		// not 10240.
		assertTrue(MessageSendingHelper.CanSendWithinDailyBandwidth(policy, 240));
		MessageSendingHelper.AddToDailyBandwidth(policy, 240);
		assertEquals(240, policy.Info.BandwidthUtilization);
	}

	private static Map<String, String> singleton(String key, String value) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(key, value);
		return map;
	}
}
