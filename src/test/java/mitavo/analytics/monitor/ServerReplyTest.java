/*
 * Feeds hand-written server replies to a MessageReceiver that shares one MonitorPolicy, and checks
 * how each reply element changes that policy. It covers settings changes, data type restrictions,
 * transmission blocking, redirects, and the replies that count as failures. MessagingSubSystem is
 * driven with a ScriptedSender that answers synchronously per URI, so a test can see which URIs
 * were tried, in what order, and what result came back. One test saves the policy into the test
 * folder so that a started monitor loads it and applies its restrictions.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * MessageReceiver applying the server's reply, and MessagingSubSystem choosing where to send.
 */
public class ServerReplyTest extends MonitorTestCase {
	private final MonitorPolicy policy = new MonitorPolicy();
	private final MessageReceiver receiver = new MessageReceiver(MessageFactory.MessageFactoryVersion, log, policy);

	/**
	 * Wraps the content in a success Response with ver 4, the version the receiver expects, so the
	 * content alone decides the outcome.
	 */
	private SendMessageResult reply(String content) {
		return receiver.ParseResponse(new MessageResponse("<Response status=\"success\" ver=\"4\">" + content + "</Response>"));
	}

	@Test
	public void settingsChangesApplyOnceInOrderAndResetToTheirDefault() {
		final int[] changed = new int[1];
		policy.RegisterChangedCallback(new ICallback<MonitorPolicy>() {
			@Override
			public void Callback(MonitorPolicy data) {
				changed[0]++;
			}
		});
		// Ids 1 and 2 arrive in one reply and both values apply. SettingsVersion takes the higher
		// id, 2, and the change callback fires once for the whole reply.
		SendMessageResult result = reply("<SettingsChange id=\"1\" name=\"MaxFeatureIdSize\" value=\"20\"/>"
				+ "<SettingsChange id=\"2\" name=\"RetrySendInterval\" value=\"2\"/>");
		assertEquals(SendResult.Success, result.Result);
		assertEquals(20, (int) policy.SettingsRestrictions.MaxFeatureIdSize.Value());
		// RetrySendInterval is sent as 2 and stored as 120000, that is 2 × 60000 ms.
		assertEquals(120000L, (long) policy.SettingsRestrictions.RetrySendInterval.Value());
		assertEquals(2, policy.SettingsRestrictions.SettingsVersion);
		assertEquals(1, changed[0]);

		// Id 2 is not above the stored SettingsVersion of 2, so this change is ignored and no
		// callback fires.
		reply("<SettingsChange id=\"2\" name=\"MaxFeatureIdSize\" value=\"30\"/>");
		assertEquals(20, (int) policy.SettingsRestrictions.MaxFeatureIdSize.Value());
		assertEquals(1, changed[0]);

		// The value #RESET# returns the setting to its default of 1000.
		reply("<SettingsChange id=\"3\" name=\"MaxFeatureIdSize\" value=\"#RESET#\"/>");
		assertEquals(1000, (int) policy.SettingsRestrictions.MaxFeatureIdSize.Value());
	}

	@Test
	public void restrictionBlocksItsTypeInTheMonitorThroughTheStoredPolicy() throws Exception {
		// A restriction blocks only the type it names: feature usages here, not exceptions.
		reply("<Restriction id=\"1\" Feature=\"30\" FeatureType=\"3\"/>");
		assertTrue(policy.DataTypeRestrictions.FeatureUsages.IsBlocking(Timing.Uptime()));
		assertFalse(policy.DataTypeRestrictions.Exceptions.IsBlocking(Timing.Uptime()));
		assertEquals(1, policy.DataTypeRestrictions.RestrictionVersion);
		// This reply reuses id 1, so it is ignored and exceptions stay unblocked.
		reply("<Restriction id=\"1\" Exception=\"30\" ExceptionType=\"3\"/>");
		assertFalse(policy.DataTypeRestrictions.Exceptions.IsBlocking(Timing.Uptime()));

		IStorage storage = AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath());
		// The policy is saved into the same folder that settings() hands to the monitor, so
		// startedMonitor loads it with feature usages blocked.
		new StorageFactory(log, ProductUuid, storage).SavePolicy(policy);
		IAnalyticsMonitor monitor = startedMonitor();
		monitor.trackFeature("Blocked");
		monitor.trackFeatureValue("Allowed", 1);
		monitor.stop();

		assertTrue(log.contains("FeatureUsage is blocked; Product owner has blocked"));
		assertTrue(received("Feature").isEmpty());
		assertEquals(1, received("FeatureValue").size());
		// resId matches the RestrictionVersion of 1 held in the stored policy.
		assertEquals("1", last("Product").getAttribute("resId"));

		// While sessions are blocked there is no session, and an exception is dropped quietly.
		reply("<Restriction id=\"2\" Session=\"30\" SessionType=\"3\"/>");
		new StorageFactory(log, ProductUuid, storage).SavePolicy(policy);
		IAnalyticsMonitor blocked = monitor(settings(stubUri()));
		blocked.start();
		blocked.trackException(new IllegalStateException("dropped"));
		blocked.stop();
		assertFalse(log.contains("trackException failed with an internal exception"));
	}

	@Test
	public void blockingStopsTransmissionForItsMinutes() {
		reply("<Blocking inMinutes=\"15\"/>");
		BlockingRestriction blocking = policy.TransmissionBlocking;
		assertTrue(blocking.IsBlocking(Timing.Uptime()));
		// BlockingUntil minus BlockingStart is 15 × 60000 = 900000 ms.
		assertEquals(900000L, blocking.BlockingUntil.Subtract(blocking.BlockingStart).getMilliSeconds());

		ScriptedSender sender = new ScriptedSender();
		// While transmission is blocked, sending reports Success with a "Data is blocked until"
		// message, and the sender is never called.
		SendMessageResult result = send(new MessagingSubSystem(receiver, sender, policy, URI.create("http://default.example/"), log));
		assertEquals(SendResult.Success, result.Result);
		assertTrue(result.Message.startsWith("Data is blocked until"));
		assertTrue(sender.uris.isEmpty());
	}

	@Test
	public void redirectingSetsTheAlternativeUriAndAsksForAResend() {
		SendMessageResult result = reply("<Redirecting uri=\"http://alternative.example/\"/>");
		// A redirect both stores the new URI and asks for the message to be sent again.
		assertTrue(result.ShouldResend);
		assertEquals(URI.create("http://alternative.example/"), policy.Info.AlternativeUri);
		// An empty uri clears the alternative back to null.
		reply("<Redirecting uri=\"\"/>");
		assertNull(policy.Info.AlternativeUri);
	}

	@Test
	public void wrongVersionsFailuresAndMalformedRepliesFail() {
		// Version 3 against the expected 4 fails before the Cookie is applied, so the policy
		// cookie stays empty.
		SendMessageResult result = receiver.ParseResponse(new MessageResponse("<Response status=\"success\" ver=\"3\"><Cookie>c</Cookie></Response>"));
		assertEquals(SendResult.Failure, result.Result);
		assertTrue(result.Message.contains("wrong version: expected 4 but got 3"));
		assertEquals("", policy.Info.Cookie);

		result = receiver.ParseResponse(new MessageResponse("<Response status=\"failure\" ver=\"4\" message=\"denied\"/>"));
		assertEquals(SendResult.Failure, result.Result);
		assertEquals("denied", result.Message);

		// A different root element, a truncated document and an empty string each end in Failure.
		assertEquals("Missing root node", receiver.ParseResponse(new MessageResponse("<Other/>")).Message);
		result = receiver.ParseResponse(new MessageResponse("<Response status="));
		assertEquals(SendResult.Failure, result.Result);
		assertTrue(result.Message.startsWith("Failed to parse the incoming payload"));
		assertEquals(SendResult.Failure, receiver.ParseResponse(new MessageResponse("")).Result);
	}

	@Test
	public void messagesGoToTheAlternativeUriThenTheDefaultThenFail() {
		URI alternative = URI.create("http://alternative.example/");
		URI standard = URI.create("http://default.example/");
		ScriptedSender sender = new ScriptedSender();
		MessagingSubSystem messaging = new MessagingSubSystem(receiver, sender, policy, standard, log);
		policy.Info.AlternativeUri = alternative;

		// When both URIs are unreachable, the alternative is tried first, then the default, and
		// the failure carries the default's error message.
		SendMessageResult result = send(messaging);
		assertEquals(SendResult.Failure, result.Result);
		assertEquals("unreachable " + standard, result.Message);
		assertEquals(list(alternative, standard), sender.uris);

		sender.uris.clear();
		sender.replies.put(standard, "<Response status=\"success\" ver=\"4\"/>");
		// The default now answers, but the alternative is still tried before it.
		assertEquals(SendResult.Success, send(messaging).Result);
		assertEquals(list(alternative, standard), sender.uris);

		sender.uris.clear();
		policy.Info.AlternativeUri = null;
		sender.replies.put(standard, "<Response status=\"success\" ver=\"4\"><Redirecting uri=\"" + alternative + "\"/></Response>");
		sender.replies.put(alternative, "<Response status=\"success\" ver=\"4\"/>");
		// With no alternative set, the default is used first. Its redirect sets the alternative,
		// and the resend goes there and ends in success.
		assertEquals(SendResult.Success, send(messaging).Result);
		assertEquals(list(standard, alternative), sender.uris);
	}

	/**
	 * ScriptedSender calls back before SendMessage returns, so the result must already be set
	 * here; fail catches a send that never called back.
	 */
	private static SendMessageResult send(MessagingSubSystem messaging) {
		final SendMessageResult[] result = new SendMessageResult[1];
		messaging.SendMessage(new MessagePayload(new byte[] { 1 }, new MessageContent()), new ICallback<SendMessageResult>() {
			@Override
			public void Callback(SendMessageResult data) {
				result[0] = data;
			}
		});
		if (result[0] == null) {
			fail("no result");
		}
		return result[0];
	}

	private static List<URI> list(URI... uris) {
		// List equality compares elements in order, so comparing with sender.uris also checks the
		// order of the attempts.
		List<URI> list = new ArrayList<URI>();
		for (URI uri : uris) {
			list.add(uri);
		}
		return list;
	}

	/**
	 * Answers at once with the reply scripted for the URI, or as an unreachable server.
	 */
	private static class ScriptedSender implements IMessageSender {
		/**
		 * Every URI the sender was asked to use, in call order.
		 */
		final List<URI> uris = new ArrayList<URI>();
		final Map<URI, String> replies = new HashMap<URI, String>();

		@Override
		public void SendMessage(URI receiver, MessagePayload payload, ICallback<MessageResponse> callback) {
			uris.add(receiver);
			// For an unscripted URI, get returns null for the body, and the response is then
			// marked as not received with an "unreachable" error.
			MessageResponse response = new MessageResponse(replies.get(receiver));
			if (!replies.containsKey(receiver)) {
				response.ResponseReceived = false;
				response.ErrorMessage = "unreachable " + receiver;
			}
			callback.Callback(response);
		}

		@Override
		public void Dispose() {
		}
	}
}
