/*
 * Builds statistics messages under a 2 KB payload limit and checks the order in which
 * MessageFactory gives up data to fit. Older sessions go first, then half of the current session's
 * exceptions. After that it drops all of the exceptions along with the features, and finally the
 * whole message, which yields null and a log line.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MessageFactory trimming a message until it fits MaxDataPayloadSizeKB.
 */
public class MessageFactoryTest extends MonitorTestCase {
	private final MonitorPolicy policy = new MonitorPolicy();
	private final MessageFactory factory = new MessageFactory(ProductUuid, log, new OSInfoObject());
	private final Statistics statistics = new Statistics();

	public MessageFactoryTest() {
		// A limit of 2 KB is the 2048-byte ceiling that build() asserts on every payload it gets
		// back.
		policy.SettingsRestrictions.MaxDataPayloadSizeKB.SetValue(2);
		statistics.StartSession(new InstallationSettings(), new Version(1, 0, 0));
	}

	private XmlReader build() throws Exception {
		MessagePayload payload = factory.BuildStatisticsMessage(new MessageContext(new StatisticsData(statistics, false), policy));
		if (payload == null) {
			return null;
		}
		assertTrue(payload.Data.length <= 2048);
		return new XmlReader(new ByteArrayInputStream(payload.Data));
	}

	private void addExceptions(int count, int messageLength) {
		for (int i = 0; i < count; i++) {
			// Each message is its index followed by messageLength copies of 'm', so a check can
			// tell which entries survived by the leading digit.
			String message = i + new String(new char[messageLength]).replace('\0', 'm');
			statistics.CurrentSession.Exceptions.add(ExceptionEntry.Create(TimeSpan.Zero, "Type", message, "at", "", policy.SettingsRestrictions));
		}
	}

	@Test
	public void olderSessionsAreDroppedFirst() throws Exception {
		// A 2000-character feature name means the ended session alone nearly fills the 2048 bytes,
		// so it is the one that has to go.
		statistics.CurrentSession.Features.put(new String(new char[2000]).replace('\0', 'f'), new Feature(1));
		statistics.EndSession();
		statistics.StartSession(new InstallationSettings(), new Version(1, 0, 0));
		statistics.CurrentSession.Features.put("Current", new Feature(1));

		NodeList sessions = build().GetNodeSet("//Session");
		assertEquals(1, sessions.getLength());
		assertEquals(statistics.CurrentSession.Id.toString(), ((Element) sessions.item(0)).getAttribute("id"));
	}

	@Test
	public void thenHalfOfTheCurrentSessionsExceptionsAndValuesAreDropped() throws Exception {
		addExceptions(10, 150);
		NodeList exceptions = build().GetNodeSet("//Exception");
		// Ten messages of about 150 characters each exceed the limit, and halving keeps five of
		// them; the checks on 0m and 4m show that the first half is the one kept.
		assertEquals(5, exceptions.getLength());
		assertTrue(((Element) exceptions.item(0)).getAttribute("message").startsWith("0m"));
		assertTrue(((Element) exceptions.item(4)).getAttribute("message").startsWith("4m"));
	}

	@Test
	public void thenAllOfThemAndNothingWhenEvenThatIsTooLarge() throws Exception {
		// Four 990-character messages are still over 2048 bytes even when halved to two, so every
		// exception and the feature are dropped while the Session element stays.
		addExceptions(4, 990);
		statistics.CurrentSession.Features.put("Cleared", new Feature(1));
		XmlReader message = build();
		assertEquals(0, message.GetNodeSet("//Exception").getLength());
		assertEquals(0, message.GetNodeSet("//Feature").getLength());
		assertEquals(1, message.GetNodeSet("//Session").getLength());

		// A 2048-character installation id makes even the emptied session too large, so no message
		// can be built.
		statistics.CurrentSession.InstallationSettings.InstallationID = new String(new char[2048]).replace('\0', 'i');
		assertNull(build());
		assertTrue(log.contains("Unable to serialize message within payload size constraints"));
	}
}
