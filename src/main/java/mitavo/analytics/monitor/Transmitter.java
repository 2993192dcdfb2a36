/*
 * Sends one statistics snapshot. The message factory builds a payload from the data and the
 * policy, and the messaging subsystem sends it and reports the result through a callback. On
 * success, that callback records the synced version and the sent OS info in the policy's runtime
 * status, and in every case it passes the result on. A latch lets Send block its caller, for a
 * bounded time only, until the callback has run.
 */
package mitavo.analytics.monitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Builds the statistics message and sends it through the messaging subsystem.
 */
class Transmitter implements ITransmitter {
	private final IMessagingSubSystem m_messaging;
	private final IMessageFactory m_messageFactory;
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;

	Transmitter(IMessagingSubSystem messaging, IMessageFactory messageFactory, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_messaging = Guard.isNotNull(messaging, "messaging");
		m_messageFactory = Guard.isNotNull(messageFactory, "messageFactory");
		m_log = Guard.isNotNull(log, "log");
		m_policy = Guard.isNotNull(policy, "policy");
	}

	/**
	 * @param timeoutMs when above 0, waits until the callback has run or this many milliseconds
	 *            have passed (the stop timeout); 0 returns at once
	 */
	@Override
	public void Send(final StatisticsData data, int timeoutMs, final ICallback<SendResult> callback) {
		MessagePayload payload = m_messageFactory.BuildStatisticsMessage(new MessageContext(data, m_policy));
		if (payload == null) {
			// When no payload is built, Failure is reported on the caller's thread and nothing is
			// sent or waited for.
			callback.Callback(SendResult.Failure);
			return;
		}

		final CountDownLatch done = new CountDownLatch(1);
		m_messaging.SendMessage(payload, new ICallback<SendMessageResult>() {
			@Override
			public void Callback(SendMessageResult result) {
				try {
					if (result.Result == SendResult.Success) {
						// The synced version and OS info flag change only on success, so a failed
						// send leaves them as they were.
						m_policy.RuntimeStatus.SyncedVersion = data.Statistics.Version;
						m_policy.RuntimeStatus.HasSentOSInfo = true;
					} else {
						m_log.logError("Failed to send the statistics: " + result.Message);
					}
					callback.Callback(result.Result);
				} finally {
					// The latch is released even when the caller's callback throws, so a waiting
					// Send is not held for its full timeout.
					done.countDown();
				}
			}
		});

		if (timeoutMs > 0) {
			try {
				// The await result is ignored, so after a timeout Send returns while the callback
				// may still run later.
				done.await(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, so code up the stack can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void Dispose() {
		m_messaging.Dispose();
	}
}
